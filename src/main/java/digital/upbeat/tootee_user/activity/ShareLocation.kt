/*
 * Gives the user two ways to report a location, and both launch PickLocation for a result:
 * "chooseLocationManually" lets the user pan and confirm, and "shareMyLocation" returns as soon as
 * a position is known. The latitude, longitude and address strings that come back are stored in
 * fields and then posted by currentLocationApi, together with the device's ANDROID_ID, the bearer
 * token and the language header. On success it shows the server message, clears the initial-time
 * preference, and then either returns to the caller or restarts the task on HostPage. On failure
 * it finishes or shows an alert, depending on HelperMethods' token check.
 */
package digital.upbeat.tootee_user.activity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.utils.BaseCompatActivity

import kotlinx.android.synthetic.main.activity_share_location.*

import org.json.JSONObject

class ShareLocation : BaseCompatActivity() {

    /**
     * Created in initializeUtilities, which onCreate calls before clickEvents, so the click and
     * network callbacks always find it set.
     */
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * AndroidX requires registerForActivityResult to be called before the activity reaches
     * STARTED, which calling it from onCreate satisfies.
     */
    lateinit var launchActivity: ActivityResultLauncher<Intent>
    /**
     * These hold PickLocation's string extras unchanged and are sent to the server as they are.
     */
    var latitude: String =""
    var longitude: String =""
    var address: String =""
    /**
     * Decides where the activity goes after a successful post.
     */
    var viaFrom: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_location)
        initializeUtilities()
        clickEvents()
    }
    private fun initializeUtilities() {
        intent.getStringExtra("viaFrom")?.let{
            viaFrom = it
        }
        helperMethods = HelperMethods(this)
        preferencesHelper= PreferencesHelper(this@ShareLocation)
        launchActivity =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                // PickLocation sets RESULT_OK only where it has put latitude, longitude and
                // address, so the !! reads depend on those three extras. A cancelled pick sends
                // nothing.
                if (it.resultCode == RESULT_OK) {
                    val data: Intent = it.data!!
                    latitude = data.getStringExtra("latitude")!!
                    longitude = data.getStringExtra("longitude")!!
                    address = data.getStringExtra("address")!!
                   currentLocationApi()
                }
            }
    }
    private fun clickEvents(){
        chooseLocationManually.setOnClickListener {
            val intent = Intent(this,PickLocation :: class.java)
            intent.putExtra("viaFrom", "chooseLocationManually")
            launchActivity.launch(intent)
        }
        shareMyLocation.setOnClickListener {
            val intent = Intent(this,PickLocation :: class.java)
            intent.putExtra("viaFrom", "shareMyLocation")
            launchActivity.launch(intent)
        }
    }
    //todo----api for current Location share-----
    fun currentLocationApi() {
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] =preferencesHelper.getAppLang()
        headers["Accept"] ="application/json"
        val params: MutableMap<String, String> = LinkedHashMap()
        params["latitude"] =latitude
        params["longitude"] =longitude
        params["address"] =address
        // ANDROID_ID ties the posted location to this device.
        params["device_id"]=Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        Log.d("currentLocation", APIURL.currentLocation() + params)
        // Both onResponse and onError dismiss this dialog first.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIURL.currentLocation())
            .addHeaders(headers)
            .addBodyParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    Log.d("currentLocation", response.toString())
                    // The server message is shown whatever status the body carries.
                    val generalResponse: GeneralResponse = Gson().fromJson(response.toString(), GeneralResponse::class.java)
                    helperMethods.showToastMessage(generalResponse.message)
                    preferencesHelper.setInitialTime(false)
                    // "Home" and "Shops" both finish with RESULT_OK and an empty intent, and the
                    // caller decides what happens next.
                    if (viaFrom == "Home"){
                        val intent = Intent()
                        setResult(RESULT_OK, intent)
                        finish()
                    }else if (viaFrom == "Shops"){
                        val intent = Intent()
                        setResult(RESULT_OK, intent)
                        finish()
                    }else{
                        // Any other viaFrom, including no extra, clears the task and opens
                        // HostPage on its "Home" page.
                        val intent1 =
                            Intent(this@ShareLocation, HostPage::class.java).putExtra("page","Home")
                        intent1.flags =Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent1)
                        finish()
                    }
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    // After dismissing the dialog, this stops if the activity is already
                    // destroyed, so no alert is shown on a dead window.
                    if (isDestroyed) return
                    Log.d(
                        "currentLocation",
                        anError.errorBody.toString()
                    )
                    val generalResponse: GeneralResponse =
                        helperMethods.errorResponse(anError)
                    // When checkTokenValidation returns true the activity just finishes; otherwise
                    // the server message is shown in an alert.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message)) {
                        finish()
                    } else {
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            generalResponse.message
                        )
                    }
                }
            })
    }
}
