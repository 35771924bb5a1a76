/*
 * Shows a contact form and posts the typed message to the contacts endpoint. When the view is
 * created, the helpers are built and the login state decides whether the name, email and phone
 * fields are shown; then the back and send buttons are wired. Send runs validation first.
 * Validation checks the identity fields only for a guest, then the message, then connectivity, and
 * the POST is made only when every check passes. The same login check decides which form
 * parameters are sent, so the fields on screen and the fields submitted stay in step. A successful
 * reply shows the server's message and goes back; an error either finishes the activity or shows
 * an alert.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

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

import org.json.JSONObject

class ContactUs : Fragment() {

    /**
     * Both helpers are assigned in initializeUtilities, which onViewCreated calls. Reading them
     * before that point throws an UninitializedPropertyAccessException.
     */
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
    }

    fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())

        // A logged-in user is not asked for identity details, and contactUsApi leaves those
        // parameters out for the same state.
        if (preferencesHelper.isUserLogIn()) {
            requireView().findViewById<EditText>(R.id.name).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.emailAddress).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.phoneNumber).visibility = View.GONE
        } else {
            requireView().findViewById<EditText>(R.id.name).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.emailAddress).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.phoneNumber).visibility = View.VISIBLE
        }

        // The fields are filled from the stored user in both branches. When they are hidden,
        // neither validation nor the request reads them.
        requireView().findViewById<EditText>(R.id.name).text =
            preferencesHelper.getLogInUser().first_name.toEditable()
        requireView().findViewById<EditText>(R.id.emailAddress).text =
            preferencesHelper.getLogInUser().email.toEditable()
        requireView().findViewById<EditText>(R.id.phoneNumber).text =
            preferencesHelper.getLogInUser().phone.toEditable()
    }

    private fun clickEvents() {
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            requireActivity().onBackPressed()
        }

        // The request goes out only when contactUsValidation returns true, so a failed check
        // leaves the form as it is for another try.
        requireView().findViewById<TextView>(R.id.sendMessage).setOnClickListener {
            if (contactUsValidation()) {
                contactUsApi()
            }
        }
    }

    /**
     * Each check stops at the first failure with its own message, so only one problem is reported
     * per tap. For example, a guest with an empty name and an empty message sees only the
     * first-name toast. Phone has no separate empty check; isValidMobile alone decides on the
     * trimmed text.
     */
    private fun contactUsValidation(): Boolean {
        if (!preferencesHelper.isUserLogIn()) {

            if (requireView().findViewById<EditText>(R.id.name).toText().isEmpty()) {
                helperMethods.showToastMessage(getString(R.string.enter_your_first_name))
                return false
            }

            if (requireView().findViewById<EditText>(R.id.emailAddress).toText().isEmpty()) {
                helperMethods.showToastMessage(getString(R.string.enter_email_address))
                return false
            }

            if (!helperMethods.isvalidEmail(requireView().findViewById<EditText>(R.id.emailAddress).toText())) {
                helperMethods.showToastMessage(getString(R.string.enter_valid_email_address))
                return false
            }

            if (!helperMethods.isValidMobile(requireView().findViewById<EditText>(R.id.phoneNumber).toText())) {
                helperMethods.showToastMessage(getString(R.string.enter_valid_phone_number))
                return false
            }
        }


        if (requireView().findViewById<EditText>(R.id.message).toText().isEmpty()) {
            helperMethods.showToastMessage(getString(R.string.please_feel_free_to_leave_your_comments))
            return false
        }

        // Connectivity is checked last, after all input checks pass. It uses an alert popup rather
        // than a toast.
        if (!helperMethods.isConnectingToInternet()) {
            helperMethods.AlertPopup(
                getString(R.string.internet_connection_failed),
                getString(R.string.please_check_your_internet_connection_and_try_again)
            )
            return false
        }
        return true
    }

    private fun contactUsApi() {
        // The bearer token, language and JSON accept type are sent with every request. The
        // LinkedHashMap keeps them in insertion order.
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer ${preferencesHelper.getToken()}"
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val params: MutableMap<String, String> = LinkedHashMap()

        // Guest identity is taken from the visible fields. The trimmed values are sent exactly as
        // they passed validation.
        if (!preferencesHelper.isUserLogIn()) {
            params["name"] = requireView().findViewById<EditText>(R.id.name).toText()
            params["email"] = requireView().findViewById<EditText>(R.id.emailAddress).toText()
            params["phone_number"] = requireView().findViewById<EditText>(R.id.phoneNumber).toText()
        }

        params["message"] = requireView().findViewById<EditText>(R.id.message).toText()

        Log.d("contacts", APIURL.contacts() + " " + params)
        // The progress dialog opens before the request. Both callbacks dismiss it first, so it
        // closes even when the view is already gone.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIURL.contacts())
            .addHeaders(headers)
            .addBodyParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // The reply can arrive after the fragment's view was destroyed. Returning here
                    // keeps the callback from touching views or the activity that no longer belong
                    // to a live screen.
                    if (view == null) return
                    Log.d("contacts", response.toString())
                    val generalResponse =
                        Gson().fromJson(response.toString(), GeneralResponse::class.java)
                    helperMethods.showToastMessage(generalResponse.message)
                    // After a successful send, going back closes the form.
                    requireActivity().onBackPressed()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("contacts", anError.errorBody.toString())
                    val generalResponse =
                        helperMethods.errorResponse(anError)
                    // When checkTokenValidation returns true, the hosting activity is finished
                    // instead of showing the server message.
                    if (helperMethods.checkTokenValidation(
                            generalResponse.status_code,
                            generalResponse.message
                        )
                    ) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            generalResponse.message
                        )
                    }
                }
            })

    }

    /**
     * Wraps a String so it can be assigned directly to an EditText's text.
     */
    private fun String.toEditable(): Editable {
        return Editable.Factory.getInstance().newEditable(this)
    }

    /**
     * The text is trimmed, so input made only of spaces counts as empty in validation and is sent
     * without surrounding whitespace.
     */
    private fun EditText.toText(): String {
        return this.text.toString().trim()
    }
}
