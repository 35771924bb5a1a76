/*
 * Signs a user in with email and password. The sign-in button first runs loginValidation, which
 * stops at the first invalid field or a missing connection, and only then calls callLoginApi. A
 * successful response is stored as the logged-in user and token, the shared cart details are reset
 * to an empty value, and HostPage starts as the root of a fresh task. Failures either close the
 * screen or show the server's message in an alert. The other buttons open account creation and the
 * forgot-password screen without closing this one.
 */
package digital.upbeat.tootee_user.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.widget.EditText

import digital.upbeat.tootee_user.utils.BaseCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.Data
import digital.upbeat.tootee_user.model_classes.LogIn.LogInResponse

import kotlinx.android.synthetic.main.activity_continue_with_email.*

import org.json.JSONObject

class ContinueWithEmail : BaseCompatActivity() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper

    /** OverRide Methods */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_continue_with_email)

        initializeUtilities()
        clickEvents()
    }


    /** Initialize Utilities */
    private fun initializeUtilities() {
        helperMethods = HelperMethods(this)
        preferencesHelper = PreferencesHelper(this)
    }


    /** Click Events */
    private fun clickEvents() {
        navBack.setOnClickListener {
            finish()
        }
        createAccountBtn.setOnClickListener {
            startActivity(Intent(this, CreateAnAccount::class.java))
        }
        forgotPasswordLayout.setOnClickListener {
            startActivity(Intent(this, ForgotPassword::class.java))
        }
        signInBtn.setOnClickListener {
            if (loginValidation()) {
                callLoginApi()
            }
        }
    }


    /** Login Validation */
    private fun loginValidation(): Boolean {
        // Email format is checked first, then that a password was entered (no length or strength
        // rules here), then connectivity; each failure shows one message and returns false.
        if (!helperMethods.isvalidEmail(emailAddress.toText())) {
            helperMethods.showToastMessage(getString(R.string.enter_valid_email_address))
            return false
        } else if (password.toText().isEmpty()) {
            helperMethods.showToastMessage(getString(R.string.enter_your_password))
            return false
        } else if (!helperMethods.isConnectingToInternet()) {
            helperMethods.AlertPopup(getString(R.string.internet_connection_failed), getString(R.string.please_check_your_internet_connection_and_try_again))
            return false
        }
        else
            return true
    }


    /** Call Login API */
    private fun callLoginApi() {

        val headersMap = mutableMapOf<String, String>()
        // Carries whatever token is stored at this point, before this sign-in has saved a new one.
        headersMap["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headersMap["Accept-Language"] = preferencesHelper.getAppLang()
        headersMap["Accept"] = "application/json"

        val requestDataMap = mutableMapOf<String, String>()
        // Fixed to "user" for every sign-in from this screen.
        requestDataMap["user_type"] = "user"
        requestDataMap["email"] = emailAddress.toText()
        requestDataMap["password"] = password.toText()

        Log.d("login", APIURL.login())

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIURL.login())
            .addHeaders(headersMap)
            .addBodyParameter(requestDataMap)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    Log.d("login", response.toString())
                    // The data object of the parsed LogInResponse supplies both the stored user
                    // and the token.
                    val model = Gson().fromJson(response.toString(), LogInResponse::class.java)

                    preferencesHelper.setLogInUser(model.data)
                    preferencesHelper.setToken(model.data.token)
                    // The user, the token and the logged-in flag are all saved before navigation
                    // starts.
                    preferencesHelper.setUserLogIn(true)

                    // Replaces the global cart details with an empty placeholder of blank strings,
                    // an empty list and false, dropping any cart state held before this sign-in.
                    GlobalData.cartDetailsResponse = CartDetailsResponse(
                        Data("", "", "", "", arrayListOf(), "", "", ""), "", false, "")


                    val intent = Intent(this@ContinueWithEmail, HostPage::class.java)
                    // NEW_TASK combined with CLEAR_TASK removes every activity in the current
                    // task, so Back from HostPage does not return to the sign-in screens; finish()
                    // then ends this one as well.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    // Once the dialog is dismissed, a destroyed activity skips the logging and the
                    // popups.
                    if (isDestroyed) return
                    Log.d("login", anError.errorBody.toString())
                    val model = helperMethods.errorResponse(anError)
                    // When checkTokenValidation returns true for the parsed status code and
                    // message, the screen closes; otherwise the message appears in an alert titled
                    // with R.string.alert.
                    if (helperMethods.checkTokenValidation(model.status_code, model.message)) {
                        finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), model.message)
                    }
                }

            })
    }


    /** Extra Helper Functions */
    private fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)
    /**
     * Trims the text, so both the email check and the request use it without surrounding spaces,
     * and a password of only spaces counts as empty.
     */
    private fun EditText.toText(): String = text.toString().trim()

}
