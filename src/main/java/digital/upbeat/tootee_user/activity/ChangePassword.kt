/*
 * Lets the user set a new password, either after a forgot-password flow or from the profile,
 * depending on the "page" extra in the launching intent. onCreate reads the extras, shows the
 * old-password field only for the profile case, then wires the buttons. The submit button runs
 * validation and, only if it passes, posts the form. The same page value decides which fields
 * validation checks and which endpoint the request goes to. On success the server's message is
 * toasted and the screen closes; on failure an alert shows, or the screen closes when the token
 * check says so.
 */
package digital.upbeat.tootee_user.activity

import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.EditText

import digital.upbeat.tootee_user.utils.BaseCompatActivity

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

import kotlinx.android.synthetic.main.activity_change_password.*

import org.json.JSONObject

class ChangePassword : BaseCompatActivity() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper

    /**
     * Selects the mode; only "ForgotPassword" and "Profile" are handled, and any other value
     * leaves the old-password field at its layout default.
     */
    var page = ""
    /**
     * Sent with every request, whatever the mode.
     */
    var phone = ""

    /** OverRide Methods */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        initializeUtilities()
        clickEvents()
    }


    /** Initialize Utilities */
    private fun initializeUtilities() {
        helperMethods = HelperMethods(this)
        preferencesHelper = PreferencesHelper(this)

        // The !! makes the launching intent responsible for both extras; a missing one throws a
        // NullPointerException here during onCreate.
        page = intent.getStringExtra("page")!!
        phone = intent.getStringExtra("phone")!!

        if (page == "ForgotPassword") {
            oldPasswordLayout.visibility = View.GONE
        } else if (page == "Profile") {
            oldPasswordLayout.visibility = View.VISIBLE
        }
    }


    /** Click Events */
    private fun clickEvents() {
        navBack.setOnClickListener {
            finish()
        }
        changePasswordBtn.setOnClickListener {
            if (changePasswordValidation()) {
                callChangePasswordApi()
            }
        }
    }


    /** Change Password Validation */
    private fun changePasswordValidation(): Boolean {
        // The old password is required only in Profile mode, where its field is visible; checks
        // run in order, and the first failure shows one message and returns false.
        if (page == "Profile") {
            if (oldPassword.toText().isEmpty()) {
                helperMethods.showToastMessage(getString(R.string.enter_your_old_password))
                return false
            }
        }
        if (password.toText().isEmpty()) {
            helperMethods.showToastMessage(getString(R.string.enter_your_new_password))
            return false
        } else if (!helperMethods.isValidPassword(password.toText())) {
            helperMethods.showToastMessage(getString(R.string.password_at_least_8_characters_including_a_lower_case_letteran_uppercase_lettera_number_and_one_special_character))
            return false
        } else if (password.toText() != confirmPassword.toText()) {
            helperMethods.showToastMessage(getString(R.string.password_confirm))
            return false
        } else if (!helperMethods.isConnectingToInternet()) {
            helperMethods.AlertPopup(getString(R.string.internet_connection_failed), getString(R.string.please_check_your_internet_connection_and_try_again))
            return false
        } else
            return true
    }


    /** Call Change password API */
    private fun callChangePasswordApi() {

        val headersMap = mutableMapOf<String, String>()
        // The stored token is sent as a bearer token in both modes.
        headersMap["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headersMap["Accept-Language"] = preferencesHelper.getAppLang()
        headersMap["Accept"] = "application/json"

        val requestDataMap = mutableMapOf<String, String>()
        requestDataMap["phone"] = phone
        // Sent in both modes; in ForgotPassword mode it carries the text of the hidden field,
        // which validation never checks.
        requestDataMap["old_password"] = oldPassword.toText()
        requestDataMap["password"] = password.toText()
        // Reuses the new password; validation has already made sure it equals the confirmation
        // field.
        requestDataMap["confirm_password"] = password.toText()

        val APIUrl: String
        if (page == "ForgotPassword") {
            APIUrl = APIURL.forgetPassword()
        } else if (page == "Profile") {
            APIUrl = APIURL.changePassword()
        } else
            APIUrl = ""

        Log.d("ChangePassword", APIUrl)

        // The progress dialog opened here is dismissed first in both callbacks.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIUrl)
            .addHeaders(headersMap)
            .addBodyParameter(requestDataMap)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    Log.d("ChangePassword", response.toString())
                    // The body is parsed only for its message, which is toasted before the screen
                    // closes.
                    val model = Gson().fromJson(response.toString(), GeneralResponse::class.java)
                    helperMethods.showToastMessage(model.message)
                    finish()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    // After the dialog is dismissed, no further UI work is done if the activity
                    // was destroyed while the request ran.
                    if (isDestroyed) return
                    Log.d("ChangePassword", anError.errorBody.toString())
                    val model = helperMethods.errorResponse(anError)
                    // errorResponse turns the failure into a status code and message; when
                    // checkTokenValidation returns true the screen just closes, otherwise the
                    // message is shown in an alert.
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
     * Trims the text, so input of only spaces counts as empty in validation and is sent without
     * surrounding spaces.
     */
    private fun EditText.toText(): String = text.toString().trim()


}
