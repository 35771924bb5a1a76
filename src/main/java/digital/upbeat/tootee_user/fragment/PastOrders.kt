/*
 * Loads the user's past orders from the server once the fragment's view exists and shows them in a
 * list, or shows an empty layout when there are none. onViewCreated calls initializeUtilities,
 * which creates the helpers and then starts the request. When the response arrives, the callback
 * replaces ordersArrayList and rebuilds the RecyclerView around it. On failure, the parsed error
 * either closes the host activity or is shown in an alert popup.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.adapter.OrdersAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.OrderList.Order
import digital.upbeat.tootee_user.model_classes.OrderList.OrderListResponse

import org.json.JSONObject

class PastOrders : Fragment() {
    /**
     * Assigned in initializeUtilities and read by ordersApi for the token and app language
     * headers.
     */
    lateinit var preferencesHelper: PreferencesHelper


    lateinit var helperMethods: HelperMethods
    /**
     * Replaced as a whole by each successful response rather than appended to; the adapter built
     * in initializeRecyclerview is handed this list.
     */
    var ordersArrayList = ArrayList<Order>()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_past_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUtilities()
        clickEvents()
    }

    /**
     * Both helpers must be assigned before ordersApi runs, because it reads them at once; calling
     * it earlier would hit an uninitialized lateinit property.
     */
    fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())


        ordersApi()

    }

    private fun clickEvents() {



    }


    /**
     * Runs only after a successful response and builds a new adapter over the current list each
     * time. With zero orders the empty layout is VISIBLE; with three orders it is GONE.
     */
    private fun initializeRecyclerview() {
        requireView().findViewById<RecyclerView>(R.id.pastOrderRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.pastOrderRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.pastOrderRecycler).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.pastOrderRecycler).adapter =
            OrdersAdapter(requireContext(), null, this, ordersArrayList)

        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
            if (ordersArrayList.isEmpty()) View.VISIBLE else View.GONE
    }




    /**
     * Sends a GET request with bearer token, language and JSON accept headers; the params map
     * stays empty, so no query parameters are added.
     */
    private fun ordersApi() {
        val headers = LinkedHashMap<String, String?>()
        headers["Authorization"] =
            "Bearer ${preferencesHelper.getToken()}"
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val params = LinkedHashMap<String, String?>()


        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))

        Log.d(
            "pastOrders",
            APIURL.pastOrders() + params.toString()
        )

        AndroidNetworking.get(APIURL.pastOrders())
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The dialog is dismissed before the view check, so it closes even if the
                    // fragment's view has already been destroyed.
                    helperMethods.dismissProgressDialog()
                    // The reply can arrive after the view is gone, and requireView in
                    // initializeRecyclerview would throw in that case.
                    if (view == null) return
                    Log.d("pastOrders", response.toString())
                    val orderListResponse: OrderListResponse =
                        Gson().fromJson(response.toString(), OrderListResponse::class.java)

                        ordersArrayList = orderListResponse.data
                        initializeRecyclerview()

                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    // Same guard as in onResponse, so requireActivity and the popup are not used
                    // after the view is gone.
                    if (view == null) return
                    Log.d("pastOrders", anError.errorBody.toString())
                    val generalResponse: GeneralResponse = helperMethods.errorResponse(anError)

                    // When checkTokenValidation returns true for the status code and message, the
                    // activity is finished; otherwise the server message is shown in an alert.
                    if (helperMethods.checkTokenValidation(
                            generalResponse.status_code,
                            generalResponse.message
                        )
                    ) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                    }
                }
            })
    }



}
