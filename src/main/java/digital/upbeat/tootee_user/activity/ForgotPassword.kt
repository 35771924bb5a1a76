/*
 * Runs the password reset from a phone number. The country code from the picker and the typed
 * digits form one number, which is checked locally with isValidMobile. It is then posted to the
 * verify-phone endpoint while a non-cancelable progress dialog shows. A successful reply starts
 * ActivateAccount with the number and page "ForgotPassword" and closes this screen. An error reply
 * becomes a GeneralResponse, which either ends an expired session or is shown in an alert.
 */
package digital.upbeat.tootee_user.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import digital.upbeat.tootee_user.utils.BaseCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.hbb20.CountryCodePicker

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import org.json.JSONObject

/**
 * Takes the account's phone number, checks with the server that an account uses it, and hands it
 * to ActivateAccount, which sends the SMS code and then opens ChangePassword.
 */
class ForgotPassword : BaseCompatActivity() {

    /**
     * Both helpers are built in onCreate before clickEvents attaches any listener, so the click
     * and reply handlers always find them set.
     */
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        helperMethods = HelperMethods(this)
        preferencesHelper = PreferencesHelper(this)
        clickEvents()
    }

    private fun clickEvents() {
        findViewById<ImageView>(R.id.navBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.sendCodeBtn).setOnClickListener {
            // Built as at registration, e.g. "+971" + "501234567", so it matches the stored phone.
            val phone = findViewById<CountryCodePicker>(R.id.phoneCodePicker).selectedCountryCodeWithPlus +
                    findViewById<EditText>(R.id.phoneNumber).text.toString().trim()
            // isValidMobile wants an optional plus and 7 to 15 digits. "+971501234567" has 12 and
            // passes; "+97150" has 5 and gets a toast with no request sent. Spaces or dashes
            // inside the typed digits also fail.
            if (!helperMethods.isValidMobile(phone)) {
                helperMethods.showToastMessage(getString(R.string.enter_valid_phone_number))
                return@setOnClickListener
            }
            callVerifyPhoneApi(phone)
        }
    }

    private fun callVerifyPhoneApi(phone: String) {
        val headers: HashMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val bodyParams: HashMap<String, String> = LinkedHashMap()
        bodyParams["phone"] = phone

        // The dialog cannot be cancelled, so the button cannot be tapped again until a reply
        // arrives; both callbacks dismiss it first.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))

        AndroidNetworking.post(APIURL.verifyPhone())
            .addHeaders(headers)
            .addBodyParameter(bodyParams)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // The reply's content is only logged; reaching onResponse is what counts as
                    // success here.
                    Log.d("verifyPhone", response.toString())
                    val intent = Intent(this@ForgotPassword, ActivateAccount::class.java)
                    intent.putExtra("page", "ForgotPassword")
                    intent.putExtra("phone", phone)
                    startActivity(intent)
                    // Finishing here means leaving the code screen with back does not return to
                    // this form.
                    finish()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    // An activity destroyed while the request ran shows no alert, since the dialog
                    // would have no window to attach to.
                    if (isDestroyed) return
                    Log.d("verifyPhone", anError.errorBody.toString())
                    val generalResponse = helperMethods.errorResponse(anError)
                    // This is true only for a 401 while a token is stored, and SignIn has then
                    // already started in a cleared task, so this screen just closes. An offline
                    // failure carries the connection message and ends in the alert.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message)) {
                        finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                    }
                }
            })
    }
}
