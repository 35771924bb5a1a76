/*
 * Fetches the user's orders from the orders endpoint and lists them in a recycler, with an
 * empty-state layout when there are none. onViewCreated builds the helpers and starts the request
 * at once. The recycler is set up only after a successful response has replaced ordersArrayList.
 * Request headers carry the stored token and language. An error either finishes the activity or
 * shows an alert with the server message.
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
import digital.upbeat.tootee_user.model_classes.OrderList.Order
import digital.upbeat.tootee_user.model_classes.OrderList.OrderListResponse

import org.json.JSONObject

class CurrentOrders : Fragment() {

    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * The whole list is replaced by the response data, never appended to, and the adapter is then
     * rebuilt around the new list.
     */
    var ordersArrayList = ArrayList<Order>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_current_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
    }

    fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
        // The request runs every time the view is created, so coming back to this fragment loads
        // the orders again.
        ordersApi()
    }

    /**
     * Each call rebuilds the layout manager and adapter from the current list. The empty layout
     * follows the list size: with 0 orders it is visible, and with 3 it is gone.
     */
    private fun initializeRecyclerview() {
        requireView().findViewById<RecyclerView>(R.id.currentOrderRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.currentOrderRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.currentOrderRecycler).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.currentOrderRecycler).adapter =
            OrdersAdapter(requireContext(), this, null, ordersArrayList)

        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
            if (ordersArrayList.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun ordersApi() {
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer ${preferencesHelper.getToken()}"
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        // The map stays empty, so the request adds no query parameters. It is logged only
        // alongside the URL.
        val params: MutableMap<String, String> = LinkedHashMap()

        // The dialog is dismissed as the first step of both callbacks, so it closes whether or not
        // the view still exists.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        Log.d("orders", APIURL.orders() + (params))
        AndroidNetworking.get(APIURL.orders())
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // The reply can arrive after the view is gone. Returning here stops
                    // initializeRecyclerview from calling requireView on a destroyed view.
                    if (view == null) return
                    Log.d("orders", response.toString())
                    val ordersListResponse =
                        Gson().fromJson(response.toString(), OrderListResponse::class.java)
                    // The field is reassigned before initializeRecyclerview runs, because that
                    // method reads ordersArrayList to build the adapter and pick the empty-state
                    // visibility.
                    ordersArrayList = ordersListResponse.data
                    initializeRecyclerview()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("orders", anError.errorBody.toString())
                    val generalResponse =
                        helperMethods.errorResponse(anError)
                    // A true result from checkTokenValidation finishes the hosting activity. Any
                    // other error shows the server message in an alert and leaves the list as it
                    // was.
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

    private fun clickEvents() {}
}
