/*
 * Loads the FAQ list from the server and shows it in a scrolling list. After the view is created,
 * the helpers are built and connectivity is checked. Only when online does a GET request go out,
 * carrying the stored token and app language as headers, while a progress dialog is shown. A
 * successful response is parsed with Gson into faqsResponse, and only then is the list bound. A
 * failed response either finishes the activity or shows the server's message in an alert.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import digital.upbeat.tootee_merchant.model_classes.Faqs.FaqsResponse
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.adapter.FaqsAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import org.json.JSONObject

class Faqs : Fragment() {

    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * Assigned only in onResponse, so reading it before a successful response throws
     * UninitializedPropertyAccessException.
     */
    lateinit var faqsResponse: FaqsResponse

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_faqs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs from onViewCreated because the offline branch calls requireView, which throws
        // before the view exists.
        initializeUtilities()
        clickEvents()
    }

    private fun initializeUtilities() {
        // Both helpers must be built before callFaqsApi, which reads the token and language from
        // preferencesHelper.
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())

        if (helperMethods.isConnectingToInternet()) {
            callFaqsApi()
        } else {
            // When offline, no request is made: the screen is popped once the transaction that
            // shows it has finished, and the toast explains why.
            requireView().post { requireActivity().onBackPressed() }
            helperMethods.showToastMessage(getString(R.string.please_check_your_internet_connection_and_try_again))
        }
    }

    private fun clickEvents() {
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Must only be called after faqsResponse is assigned, because the adapter is built from its
     * data.
     */
    private fun initializeRecyclerview() {
        requireView().findViewById<RecyclerView>(R.id.faqsRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.faqsRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.faqsRecycler).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.faqsRecycler).adapter =
            FaqsAdapter(requireContext(), this, faqsResponse.data)
    }

    private fun callFaqsApi() {
        // A LinkedHashMap keeps the headers in the order they are put.
        var request_header: MutableMap<String, String> = LinkedHashMap()
        request_header.put("Authorization", "Bearer " + preferencesHelper.getToken())
        request_header.put("Accept-Language", preferencesHelper.getAppLang())
        request_header.put("Accept", "application/json")

        // Left empty, so no query parameters are added to the URL.
        var request_data: MutableMap<String, String> = LinkedHashMap()

        Log.d("faqs", APIURL.faqs() + " " + request_data)

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))

        AndroidNetworking.get(APIURL.faqs())
            .addHeaders(request_header)
            .addQueryParameter(request_data)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The dialog is dismissed before the view check, so it does not stay open if
                    // the user has already left this screen.
                    helperMethods.dismissProgressDialog()
                    // Once the view is destroyed, requireView and requireActivity could throw, so
                    // the response is dropped.
                    if (view == null) return
                    Log.d("faqs", response.toString())
                    // Gson parses the JSON string into FaqsResponse, and the adapter is then built
                    // from its data list.
                    faqsResponse = Gson().fromJson(response.toString(), FaqsResponse::class.java)
                    initializeRecyclerview()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("faqs", anError.errorBody.toString())
                    var generalResponse =
                        helperMethods.errorResponse(anError)
                    // When this check returns true, the whole hosting activity is closed instead
                    // of showing the message.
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
}
