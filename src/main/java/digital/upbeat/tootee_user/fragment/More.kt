/*
 * Builds the "More" menu screen and handles what each of its rows does. Most rows replace the
 * fragment in R.id.frameContainer through a slide-animated transaction pushed on the back stack.
 * Orders, Addresses and Favorites first check the stored login flag and otherwise offer to open
 * SignIn. The social buttons depend on app info cached in GlobalData.appInfoResponse, which
 * appInfoApi fills once. Changing the language saves it and restarts the app at SplashScreen, and
 * signing out calls the logout API and then wipes the stored login and cart state.
 * initializeUtilities must run before clickEvents, because every listener uses the two lateinit
 * helpers it assigns.
 */
package digital.upbeat.tootee_user.fragment

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.activity.SignIn
import digital.upbeat.tootee_user.activity.SplashScreen
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.AppInfo.AppInfoResponse
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.Data
import digital.upbeat.tootee_user.model_classes.LogIn.User
import digital.upbeat.tootee_user.utils.alertActionClickListner

import kotlinx.android.synthetic.main.fragment_more.view.*
import kotlinx.android.synthetic.main.language_popup.view.*

import org.json.JSONObject

class More : Fragment() {
    /**
     * Assigned in initializeUtilities; any listener or callback touching these before
     * onViewCreated would throw UninitializedPropertyAccessException.
     */
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // adding it here too would add it twice.
        return inflater.inflate(R.layout.fragment_more, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: the click listeners wired next read helperMethods and preferencesHelper,
        // so those must already be assigned.
        initializeUtilities()
        clickEvents()
    }

    private fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())

        // The label reflects the login state when the view is created; it is set again only when
        // this view is rebuilt.
        if (preferencesHelper.isUserLogIn()) {
            requireView().signInSignOUtLabel.text = getString(R.string.sign_out)
        } else {
            requireView().signInSignOUtLabel.text = getString(R.string.sign_in)
        }

        // App info is requested only while nothing is cached, so returning to this screen after a
        // successful fetch makes no network call, while a failed fetch leaves it null and the next
        // view creation tries again.
        if (GlobalData.appInfoResponse == null) {
            appInfoApi()
        }
    }

    private fun clickEvents() {
        // Orders needs a signed-in user; a guest gets a dialog whose OK opens SignIn.
        requireView().navOrders.setOnClickListener {
            if (preferencesHelper.isUserLogIn()) {
                // The four animation arguments are enter, exit, pop-enter and pop-exit, and
                // addToBackStack lets Back return to this screen with the pop pair.
                requireActivity().supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.sliding_in_left,
                        R.anim.sliding_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right)
                    .replace(R.id.frameContainer, Orders()).addToBackStack("Orders").commit()
            } else {
                // onActionCancel is left empty, so choosing cancel starts nothing and the guest
                // stays on this screen.
                helperMethods.showAlertDialog(requireContext(), object : alertActionClickListner {
                    override fun onActionOk() {
                        startActivity(Intent(context, SignIn::class.java))
                    }

                    override fun onActionCancel() {

                    }
                }, getString(R.string.alert),
                    getString(R.string.you_are_not_yet_logged_in_please_log_in_to_use_the_action),
                    false, getString(R.string.ok), getString(R.string.cancel))
            }
        }

        requireView().navAddressLayout.setOnClickListener {
            if (preferencesHelper.isUserLogIn()) {
                // Addresses receives two arguments: "page" set to "More" and an empty "addNote".
                val addresses = Addresses()
                val bundle = Bundle()
                bundle.putString("page", "More")
                bundle.putString("addNote", "")
                addresses.arguments = bundle
                requireActivity().supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.sliding_in_left,
                        R.anim.sliding_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right)
                    .replace(R.id.frameContainer, addresses).addToBackStack("Addresses")
                    .commit()
            } else {
                helperMethods.showAlertDialog(requireContext(), object : alertActionClickListner {
                    override fun onActionOk() {
                        startActivity(Intent(context, SignIn::class.java))
                    }

                    override fun onActionCancel() {

                    }
                }, getString(R.string.alert),
                    getString(R.string.you_are_not_yet_logged_in_please_log_in_to_use_the_action),
                    false, getString(R.string.ok), getString(R.string.cancel))

            }
        }

        // Favorites uses the same login check and the same guest dialog as Orders and Addresses.
        requireView().navFavorites.setOnClickListener {
            if (preferencesHelper.isUserLogIn()) {
                requireActivity().supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.sliding_in_left,
                        R.anim.sliding_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right)
                    .replace(R.id.frameContainer, Favorites()).addToBackStack("Favorites")
                    .commit()
            } else {
                helperMethods.showAlertDialog(requireContext(), object : alertActionClickListner {
                    override fun onActionOk() {
                        startActivity(Intent(context, SignIn::class.java))
                    }

                    override fun onActionCancel() {

                    }
                }, getString(R.string.alert),
                    getString(R.string.you_are_not_yet_logged_in_please_log_in_to_use_the_action),
                    false, getString(R.string.ok), getString(R.string.cancel))

            }
        }



        // The same Pages fragment serves every static text page; only the "page" string differs,
        // here "about-us", and all of them share the back-stack name "Pages".
        requireView().navAboutUs.setOnClickListener {
            val pages = Pages()
            val bundle = Bundle()
            bundle.putString("page", "about-us")
            pages.arguments = bundle
            requireActivity().supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, pages).addToBackStack("Pages")
                .commit()
        }
        // Contact Us, Merchant Register and FAQs below open without any login check.
        requireView().navContactUs.setOnClickListener {
            requireActivity().supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, ContactUs()).addToBackStack("ContactUs").commit()
        }

        requireView().navMerchantRegister.setOnClickListener {
            requireActivity().supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, MerchantRegister())
                .addToBackStack("MerchantRegister").commit()
        }
        // Opens this app's store listing, with a web fallback inside navigateToPlayStore.
        requireView().navRateApp.setOnClickListener {
            navigateToPlayStore()
        }
        requireView().navLanguage.setOnClickListener {
            changeLanguagePopup()
        }

        // A signed-in user must confirm before userLogoutApi runs; a guest goes straight to
        // SignIn.
        requireView().navSignInSignOUt.setOnClickListener {
            if (preferencesHelper.isUserLogIn()) {
                helperMethods.showAlertDialog(requireContext(), object : alertActionClickListner {
                    override fun onActionOk() {
                        userLogoutApi()
                    }

                    override fun onActionCancel() {
                    }
                }, getString(R.string.log_out),
                    getString(R.string.are_you_sure),
                    false, getString(R.string.ok), getString(R.string.cancel))
            } else {
                startActivity(Intent(context, SignIn::class.java))
            }
        }
        requireView().navTermsAndConditions.setOnClickListener {
            val pages = Pages()
            val bundle = Bundle()
            bundle.putString("page", "terms-and-conditions")
            pages.arguments = bundle
            requireActivity().supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, pages).addToBackStack("Pages")
                .commit()
        }
        requireView().navTermsOfTheUser.setOnClickListener {
            val pages = Pages()
            val bundle = Bundle()
            bundle.putString("page", "terms-of-user")
            pages.arguments = bundle
            requireActivity().supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, pages).addToBackStack("Pages")
                .commit()
        }
        requireView().navPrivacyPolicy.setOnClickListener {
            val pages = Pages()
            val bundle = Bundle()
            bundle.putString("page", "privacy-policy")
            pages.arguments = bundle
            requireActivity().supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, pages).addToBackStack("Pages")
                .commit()
        }
        requireView().navRefundPolicy.setOnClickListener {
            val pages = Pages()
            val bundle = Bundle()
            bundle.putString("page", "refund-policy")
            pages.arguments = bundle
            requireActivity().supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, pages).addToBackStack("Pages")
                .commit()
        }

        requireView().navFAQS.setOnClickListener {
            requireActivity().supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, Faqs()).addToBackStack("Faqs").commit()
        }

        // Each social button does nothing while app info is null, for example while appInfoApi is
        // still pending or after it failed.
        requireView().snapChat.setOnClickListener {
            if (GlobalData.appInfoResponse != null) {
                helperMethods.launchUrl(GlobalData.appInfoResponse!!.data.snap)
            }
        }
        requireView().instagram.setOnClickListener {
            if (GlobalData.appInfoResponse != null) {
                helperMethods.launchUrl(GlobalData.appInfoResponse!!.data.instagram)
            }
        }
        requireView().facebook.setOnClickListener {
            if (GlobalData.appInfoResponse != null) {
                helperMethods.launchUrl(GlobalData.appInfoResponse!!.data.facebook)
            }
        }
        requireView().twitter.setOnClickListener {
            if (GlobalData.appInfoResponse != null) {
                helperMethods.launchUrl(GlobalData.appInfoResponse!!.data.twitter)
            }
        }
    }


    /**
     * Tries the market: scheme first, which needs an installed app that handles it.
     */
    private fun navigateToPlayStore() {
        val appPackageName = requireContext().packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$appPackageName")))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    /**
     * newLang starts as the stored language, so pressing OK without tapping a row saves the value
     * that was already there.
     */
    private fun changeLanguagePopup() {
        var newLang = preferencesHelper.getAppLang()
        val view: View =
            LayoutInflater.from(requireContext()).inflate(R.layout.language_popup, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(view)
        builder.setCancelable(true)
        val alertDialog: AlertDialog = builder.create()
        // create() has produced the dialog's window by now; the transparent background lets the
        // popup layout's own shape show instead of the default frame.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        // Only "en" and "ar" set the ticks; any other stored value leaves the images the layout
        // defines.
        if (preferencesHelper.getAppLang() == "en") {
            view.englishTick.setImageResource(R.drawable.ic_round_tick_tealish)
            view.arabicTick.setImageResource(R.drawable.ic_round_gray_line)
        } else if (preferencesHelper.getAppLang() == "ar") {
            view.englishTick.setImageResource(R.drawable.ic_round_gray_line)
            view.arabicTick.setImageResource(R.drawable.ic_round_tick_tealish)
        }

        // Tapping a row moves the tick and records the choice, but nothing is saved until OK. The
        // dialog is cancelable, so dismissing it any other way discards the choice.
        view.englishLayout.setOnClickListener {
            view.englishTick.setImageResource(R.drawable.ic_round_tick_tealish)
            view.arabicTick.setImageResource(R.drawable.ic_round_gray_line)
            newLang = "en"
        }
        view.arabicLayout.setOnClickListener {
            view.englishTick.setImageResource(R.drawable.ic_round_gray_line)
            view.arabicTick.setImageResource(R.drawable.ic_round_tick_tealish)
            newLang = "ar"
        }

        // Saves the language and starts SplashScreen with CLEAR_TASK and NEW_TASK, so every
        // activity of the old task is removed. Finishing the current activity ends this screen
        // too.
        view.okBtn.setOnClickListener {
            alertDialog.dismiss()
            preferencesHelper.setAppLang(newLang)
            val intent = Intent(requireContext(), SplashScreen::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            requireActivity().finish()
        }
    }


    /**
     * Sends the logout request with the stored bearer token and the app language. Both outcomes,
     * apart from a failed token check, end in clearLoginDetails, so the device is signed out even
     * when the server reports an error.
     */
    fun userLogoutApi() {
        //Header
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] =
            "Bearer ${preferencesHelper.getToken()}"
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        //Query parameters
        val params: MutableMap<String, String> = LinkedHashMap()

        // params is empty, so the log shows the URL followed by "{}".
        Log.d("userLogout", APIURL.userLogout() + params)
        // The progress dialog is dismissed first thing in both callbacks, so it closes even when
        // the view is already gone.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.userLogout())
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // view is the fragment's view; it is null once the view has been destroyed
                    // while the request was in flight, and then the UI steps below are skipped.
                    if (view == null) return
                    Log.d("userLogout", response.toString())

                    // The body is parsed into GeneralResponse just to show the server's message
                    // before the local state is cleared.
                    val generalResponse =
                        Gson().fromJson(response.toString(), GeneralResponse::class.java)
                    helperMethods.showToastMessage(generalResponse.message)
                    clearLoginDetails()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("userLogout", anError.errorBody.toString())
                    val generalResponse = helperMethods.errorResponse(anError)
                    // When the token check returns true, the hosting activity is finished and
                    // local login data is left as it is.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message)) {
                        requireActivity().finish()
                        return
                    }
                    helperMethods.showToastMessage(generalResponse.message)
                    // Any other error still clears the local login after showing the message.
                    clearLoginDetails()
                }
            })
    }


    /**
     * Resets the stored user to an empty User, the token to "" and the login flag to false.
     * Afterwards isUserLogIn reports false, and the gated rows show the guest dialog.
     */
    private fun clearLoginDetails() {
        preferencesHelper.setLogInUser(User())
        preferencesHelper.setToken("")
        preferencesHelper.setUserLogIn(false)
        // The cart is replaced with an empty response whose items list is empty, so the badge
        // below reads "0"; the cart is not requested from the server.
        GlobalData.cartDetailsResponse = CartDetailsResponse(
            Data(
                "", "",
                "", "", ArrayList(), "",
                "", ""
            ), "", false, ""
        )
        // hostCartCount is looked up in the hosting activity's layout, not in this fragment's
        // view.
        requireActivity().findViewById<TextView>(R.id.hostCartCount).text =
            GlobalData.cartDetailsResponse.data.items.size.toString()

        // SignIn is started on top; this fragment and its activity are not finished here.
        startActivity(Intent(context, SignIn::class.java))
    }


    /**
     * Uses the same headers as the logout call. On success it fills the shared cache read by the
     * social buttons and checked by initializeUtilities.
     */
    fun appInfoApi() {
        //Header
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer ${preferencesHelper.getToken()}"
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        //Query parameters
        val params: MutableMap<String, String> = LinkedHashMap()

        Log.d("appInfo", APIURL.appInfo() + params)
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.appInfo())
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("appInfo", response.toString())

                    // Stored only if the view still exists; a response arriving after the view is
                    // destroyed is dropped, and the cache stays null for the next attempt.
                    GlobalData.appInfoResponse =
                        Gson().fromJson(response.toString(), AppInfoResponse::class.java)
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("appInfo", anError.errorBody.toString())
                    val generalResponse = helperMethods.errorResponse(anError)
                    // Same token check as in logout: true finishes the activity without showing
                    // the error.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message)) {
                        requireActivity().finish()
                        return
                    }

                    // Other errors appear in an alert popup and leave GlobalData.appInfoResponse
                    // unset, so the social buttons stay inactive until a later fetch succeeds.
                    helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                }
            })
    }

}
