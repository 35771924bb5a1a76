/*
 * Handles sign-up in two network steps: the filled form is checked locally, then the email and
 * full phone number are posted to the verify endpoint. On a reply, ActivateAccount is launched for
 * a result. When that screen returns OK, the same form fields are read again and posted to the
 * register endpoint. That reply's user and token are stored as the logged-in session, and the app
 * moves to HostPage. GlobalData.launchType is the shared flag that links the verify reply to the
 * result callback.
 */
package digital.upbeat.tootee_user.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import digital.upbeat.tootee_user.utils.BaseCompatActivity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.hbb20.CountryCodePicker
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.Data
import digital.upbeat.tootee_user.model_classes.LogIn.LogInResponse
import org.json.JSONObject

class CreateAnAccount : BaseCompatActivity() {

    /**
     * Set in initializeUtilities; reading any of these three before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var helperMethods : HelperMethods
    lateinit var preferencesHelper : PreferencesHelper
    lateinit var launchActivity: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_an_account)

        // Must run before clickEvents, because the click handlers use helperMethods and
        // launchActivity. The launcher must also be registered here, before the activity reaches
        // STARTED, or AndroidX throws.
        initializeUtilities()
        clickEvents()
    }

    private fun initializeUtilities(){
        helperMethods = HelperMethods(this)
        preferencesHelper = PreferencesHelper(this)

        launchActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){

            // The result only acts when launchType is REGISTER_VERIFICATION, which callVerifyApi sets
            // just before launching ActivateAccount, so results from other launches through this
            // launcher are ignored.
            if (GlobalData.launchType == GlobalData.REGISTER_VERIFICATION){
                val data: Intent? = it.data
                // A cancelled or data-less return does nothing, so the form keeps its values and
                // the button can be pressed again.
                if (it.resultCode == RESULT_OK && data != null) {
                    // No values come back from ActivateAccount; registration re-reads this
                    // activity's fields, which still hold what the user typed.
                    callCreateAccountApi()
                }
            }
        }
    }

    private fun clickEvents(){
        findViewById<ImageView>(R.id.navBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.createAccountBtn).setOnClickListener {
            // Only a fully valid form with a live connection reaches the verify call.
            if (createAccountValidation()){
                callVerifyApi()
            }
        }
    }

    //Validation
    private fun createAccountValidation() : Boolean{

        // toText trims, so a field holding only spaces counts as empty. Checks stop at the first
        // failure, so only one toast shows at a time.
        val firstName = findViewById<TextInputEditText>(R.id.firstName).toText()
        if (firstName.isEmpty()){
            helperMethods.showToastMessage(getString(R.string.enter_your_first_name))
            return false
        }

        val lastName = findViewById<TextInputEditText>(R.id.lastName).toText()
        if (lastName.isEmpty()){
            helperMethods.showToastMessage(getString(R.string.enter_your_last_name))
            return false
        }

        val email = findViewById<TextInputEditText>(R.id.emailAddress).toText()
        if (!helperMethods.isvalidEmail(email)){
            helperMethods.showToastMessage(getString(R.string.enter_valid_email_address))
            return false
        }

        val phoneCode = findViewById<CountryCodePicker>(R.id.phoneCodePicker).selectedCountryCodeWithPlus
        // The picker's code is joined to the typed digits before validation, for example "+44" and
        // "7700900123" give "+447700900123". The same joined form is sent as "phone" in both
        // requests.
        val phoneNumber = phoneCode+findViewById<TextInputEditText>(R.id.phoneNumber).toText()
        if (!helperMethods.isValidMobile(phoneNumber)){
            helperMethods.showToastMessage(getString(R.string.enter_valid_phone_number))
            return false
        }

        val passWord = findViewById<TextInputEditText>(R.id.password).toText()
        if (passWord.isEmpty()){
            helperMethods.showToastMessage(getString(R.string.enter_your_password))
            return false

        }

        // Reads the password field again rather than passWord, but both come from the same trimmed
        // text.
        if (!helperMethods.isValidPassword(findViewById<TextInputEditText>(R.id.password).toText())){
            helperMethods.showToastMessage(getString(R.string.password_at_least_8_characters_including_a_lower_case_letteran_uppercase_lettera_number_and_one_special_character))
            return false
        }

        // Connectivity is tested last, so field errors show before any network popup.
        if (!helperMethods.isConnectingToInternet()){
            helperMethods.AlertPopup(getString(R.string.internet_connection_failed), getString(R.string.please_check_your_internet_connection_and_try_again))
            return false
        }

        return true
    }

    //Verify API
    private fun callVerifyApi(){

        // LinkedHashMap keeps the header order as inserted; the HashMap type works because
        // LinkedHashMap extends it.
        val headers: HashMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer "+preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val bodyParams: HashMap<String, String> = LinkedHashMap()
        bodyParams["email"] = findViewById<TextInputEditText>(R.id.emailAddress).toText()
        bodyParams["phone"] = findViewById<CountryCodePicker>(R.id.phoneCodePicker).selectedCountryCodeWithPlus+
                findViewById<TextInputEditText>(R.id.phoneNumber).toText()


        Log.d("verify", APIURL.verify()+" "+bodyParams)

        // The dialog stays up until one of the two listener methods dismisses it.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))

        AndroidNetworking.post(APIURL.verify())
            .addHeaders(headers)
            .addBodyParameter(bodyParams)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // The dialog is dismissed first, and only then does the method return if the
                    // activity is gone. This avoids using views or the launcher of a destroyed
                    // screen.
                    if (isDestroyed) return

                    Log.d("verify", response.toString())
                    val generalResponse = Gson().fromJson(response.toString(), GeneralResponse::class.java)

                    // Set before launch so the launcher callback in initializeUtilities accepts
                    // the result of this ActivateAccount run.
                    GlobalData.launchType = GlobalData.REGISTER_VERIFICATION

                    val intent = Intent(this@CreateAnAccount, ActivateAccount::class.java)
                    // The phone is rebuilt from the current field values at reply time, not from
                    // what was sent in the request.
                    intent.putExtra("phone", findViewById<CountryCodePicker>(R.id.phoneCodePicker).selectedCountryCodeWithPlus+
                            findViewById<TextInputEditText>(R.id.phoneNumber).toText()
                    )
                    intent.putExtra("page", "CreateAnAccount")
                    launchActivity.launch(intent)

                }
                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (isDestroyed) return
                    Log.d("verify", anError.errorBody.toString())
                    val generalResponse = helperMethods.errorResponse(anError)
                    // When checkTokenValidation returns true the screen is closed; otherwise the
                    // server message is shown in an alert.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message)){
                        finish()
                    }else{
                        helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                    }
                }
            })
    }

    //Create Account API
    private fun callCreateAccountApi(){

        val headers: HashMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer "+preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val bodyParams: HashMap<String, String> = LinkedHashMap()
        bodyParams["type"] = "user"
        bodyParams["first_name"] = findViewById<TextInputEditText>(R.id.firstName).toText()
        bodyParams["last_name"] = findViewById<TextInputEditText>(R.id.lastName).toText()
        bodyParams["phone_code"] = findViewById<CountryCodePicker>(R.id.phoneCodePicker).selectedCountryCodeWithPlus
        // phone_code carries only the picker code, while phone carries the code joined to the
        // digits, as in the validation.
        bodyParams["phone"] = findViewById<CountryCodePicker>(R.id.phoneCodePicker).selectedCountryCodeWithPlus+findViewById<TextInputEditText>(R.id.phoneNumber).toText()
        bodyParams["email"] = findViewById<TextInputEditText>(R.id.emailAddress).toText()
        bodyParams["password"] = findViewById<TextInputEditText>(R.id.password).toText()

        // filterKeys builds a copy without the password entry, so the logged body omits it while
        // the request still sends it.
        Log.d("register", APIURL.register()+" "+bodyParams.filterKeys { it != "password" })

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))

        AndroidNetworking.post(APIURL.register())
            .addHeaders(headers)
            .addBodyParameter(bodyParams)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()

                    Log.d("register", response.toString())
                    val loginResponse = Gson().fromJson(response.toString(), LogInResponse::class.java)
                    // Stores the returned user, then its token, then the logged-in flag. Later
                    // requests read this token for their Bearer header instead of the one used
                    // here.
                    preferencesHelper.setLogInUser(loginResponse.data)
                    preferencesHelper.setToken(loginResponse.data.token)
                    preferencesHelper.setUserLogIn(true)

                    // Replaces any earlier cart with an empty placeholder: blank strings, an empty
                    // list, status false and a blank status_code.
                    GlobalData.cartDetailsResponse = CartDetailsResponse(
                        data = Data("", "", "", "", arrayListOf(), "", "", ""),
                        message = "",
                        status = false,
                        status_code = ""
                    )

                    val intent = Intent(this@CreateAnAccount, HostPage::class.java)
                    // CLEAR_TASK with NEW_TASK removes every activity in the task before HostPage
                    // starts, so Back cannot return to the sign-up screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent)
                    finish()
                }
                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (isDestroyed) return
                    // Same error handling as the verify call, so a token problem closes the screen
                    // and any other error shows the server message.
                    Log.d("register", anError.errorBody.toString())
                    val generalResponse = helperMethods.errorResponse(anError)
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message)){
                        finish()
                    }else{
                        helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                    }
                }
            })
    }

    //Extension Functions
    private fun EditText.toText() : String = text.toString().trim()
    private fun String.toEditable(): Editable =  Editable.Factory.getInstance().newEditable(this)

}
