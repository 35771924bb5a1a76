/*
 * Shows one text page chosen by the "page" fragment argument, with a title taken from string
 * resources. initializeUtilities reads the argument and sets the title. It then either shows the
 * merchant policy text passed in "page_content" or calls callPageApi to load the text from the
 * server. callPageApi sends a GET to APIURL.page() followed by the page key and shows a progress
 * dialog while the request runs. When the request finishes, it fills pageContent from the parsed
 * PageResponse or handles the error.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import digital.upbeat.tootee_user.model_classes.Page.PageResponse

import org.json.JSONObject

class Pages : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
    }

    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * page holds the argument key and also serves as the URL suffix in callPageApi; page_content
     * is filled only for merchant_policy.
     */
    var page = ""
    var page_content = ""
    private fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
        // The logo starts hidden and is made visible again only in the about-us branch.
        requireView().findViewById<ImageView>(R.id.appLogo).visibility = View.GONE
        // The !! throws if the fragment was created without arguments or without a "page" string.
        // For example, "privacy-policy" sets the privacy_policy title and then requests
        // APIURL.page() + "privacy-policy".
        page = arguments!!.getString("page")!!
        // A key not listed here leaves the title as the layout has it, but the page still goes to
        // callPageApi.
        when (page) {
            "merchant_policy" -> {
                // merchant_policy is the only case that needs page_content, and a missing value
                // throws here.
                page_content = arguments!!.getString("page_content")!!
                requireView().findViewById<TextView>(R.id.pageTitle).text =
                    getString(R.string.merchant_policy)
            }
            "terms-of-user" -> {
                requireView().findViewById<TextView>(R.id.pageTitle).text =
                    getString(R.string.terms_of_the_user)
            }
            "refund-policy" -> {
                requireView().findViewById<TextView>(R.id.pageTitle).text =
                    getString(R.string.refund_policy)
            }
            "terms-and-conditions" -> {
                requireView().findViewById<TextView>(R.id.pageTitle).text =
                    getString(R.string.terms_amp_conditions)
            }
            "privacy-policy" -> {
                requireView().findViewById<TextView>(R.id.pageTitle).text =
                    getString(R.string.privacy_policy)
            }
            "about-us" -> {
                requireView().findViewById<TextView>(R.id.pageTitle).text =
                    getString(R.string.about_us)
                requireView().findViewById<ImageView>(R.id.appLogo).visibility = View.VISIBLE
            }
        }
        // Merchant policy text comes with the arguments; every other page is fetched from the API
        if (page == "merchant_policy") {
            requireView().findViewById<TextView>(R.id.pageContent).text = page_content
        } else {
            callPageApi()
        }
    }

    private fun clickEvents() {
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun callPageApi() {
        // The headers carry the stored bearer token, the app language and a JSON Accept; mparams
        // stays empty, so no query parameters are added.
        val header: MutableMap<String?, String?> = LinkedHashMap()
        header["Authorization"] = "Bearer " + preferencesHelper.getToken()
        header["Accept-Language"] = preferencesHelper.getAppLang()
        header["Accept"] = "application/json"
        val mparams: MutableMap<String?, String?> = LinkedHashMap()
        Log.d("page", APIURL.page() + page + " " + mparams)
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.page() + page)
            .addHeaders(header)
            .addQueryParameter(mparams)
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The dialog is dismissed before the view check so that it does not stay on
                    // screen after the fragment's view is gone; the check then keeps requireView
                    // from throwing when the response arrives late.
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("page", response.toString())
                    // Gson maps the whole JSON body onto PageResponse, but only data.description
                    // is displayed.
                    var pageResponse = Gson().fromJson(response.toString(), PageResponse::class.java)
                    requireView().findViewById<TextView>(R.id.pageContent).text =
                        pageResponse.data.description
                }

                override fun onError(anError: ANError) {
                    // The error path follows the same order: dismiss the dialog first, then return
                    // if the view no longer exists.
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("page", anError.errorBody.toString())
                    var response = helperMethods.errorResponse(anError)
                    // errorResponse turns the ANError into a status code and message. If
                    // checkTokenValidation returns false, the message appears in an alert. If it
                    // returns true, the host activity is finished and nothing is shown.
                    if (!helperMethods.checkTokenValidation(
                            response.status_code,
                            response.message
                        )
                    ) {
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            response.message
                        )
                    } else {
                        requireActivity().finish()
                    }
                }
            })
    }
}
