/*
 * Holds process-wide mutable state that screens share, including request codes, forwarding values,
 * counts, the chosen language and cached server responses. As a Kotlin object, every field lives
 * for the life of the process and returns to these defaults only on restart. Nothing here is
 * persisted or synchronised across threads.
 */
package digital.upbeat.tootee_user.helper

import digital.upbeat.tootee_user.model_classes.AppInfo.AppInfoResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.Data

object GlobalData {
    const val PICK_IMAGE_GALLERY = 1
    const val PICK_IMAGE_CAMERA = 2
    const val REGISTER_VERIFICATION = 4
    const val PICK_LOCATION = 4
    const val PICK_FILTER = 4
    var launchType = 0
    var fcmToken = ""
    var playerId = ""
    var postId = ""
    var forwardType = ""
    var forwardContent = ""
    var redirectToOrderPage = false
    /**
     * Counts are kept as text starting at "0", so readers get a string rather than a number.
     */
    var cartCount = "0"
    var notificationCount = "0"
    var storeId = ""

    var appLanguage = "en"

    /** Server **/
    const val SERVER_KEY = "YOUR_SERVER_KEY"

    var appInfoResponse: AppInfoResponse? = null
    var countryArrayList: ArrayList<digital.upbeat.tootee_merchant.model_classes.Country.Data> = ArrayList()
    /**
     * A placeholder cart with empty fields and status=false lets screens read the cart before the
     * first load without a null check.
     */
    var cartDetailsResponse = CartDetailsResponse(
        data = Data("", "", "", "", ArrayList(), "", "", ""),
        message = "", status = false, status_code = "")

    const val MERCHANT_PACKAGE_NAME = "digital.upbeat.tootee_merchant"
}
