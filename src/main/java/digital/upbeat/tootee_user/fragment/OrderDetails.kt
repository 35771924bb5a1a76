/*
 * Shows one order fetched from the server by its id, and lets the user cancel it, open its
 * delivery location, or rate its store. onViewCreated first runs initializeUtilities, which reads
 * the id from the arguments and starts the GET request, and then clickEvents attaches listeners,
 * so taps can come before the response arrives. The parsed response is kept in
 * orderDetailsResponse, and setOrderDetails fills the views, the product list and the status
 * styling from it. The cancel and review requests reuse the same headers and the same error path:
 * an invalid token finishes the host activity, and any other error shows an alert.
 */
package digital.upbeat.tootee_user.fragment

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.adapter.OrdersProductAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.OrderDetails.OrderDetailsResponse
import org.json.JSONObject

class OrderDetails : Fragment() {

    lateinit var helperMethods : HelperMethods
    lateinit var preferencesHelper : PreferencesHelper
    /**
     * Assigned only in the GET success callback, so reading it earlier throws an
     * uninitialized-property exception. Handlers that may run before the response arrives must
     * check isInitialized first.
     */
    lateinit var orderDetailsResponse : OrderDetailsResponse
    /**
     * Stays empty unless the arguments carry "orderId". It is appended to the orders URL for both
     * the detail and cancel requests, and is sent as order_id with a review.
     */
    var orderId = ""


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {

        return inflater.inflate(R.layout.fragment_order_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before clickEvents so that helperMethods and preferencesHelper are set before any
        // listener can use them. This call also starts the network request.
        initializeUtilities()

        clickEvents()
    }

    fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
        /*---------------- To Get Data From Previous Fragment ---------*/
        if(arguments != null) {
            val bundle = arguments
            // A missing key falls back to "", and the request URL then ends in "orders/" with no
            // id.
            orderId = bundle!!.getString("orderId", "")
        }

        /*-------------------- Main Api Calling ---------------------*/
        orderDetailApi()
    }

    private fun clickEvents() {

        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            requireActivity().onBackPressed()
        }

        requireView().findViewById<TextView>(R.id.cancelOrderBtn).setOnClickListener {
            cancelOrderApi()
        }

        requireView().findViewById<TextView>(R.id.deliveryAddress).setOnClickListener {
            // Ignores taps until the detail response has been parsed, because the coordinates come
            // from orderDetailsResponse.
            if (!::orderDetailsResponse.isInitialized) return@setOnClickListener
            helperMethods.ActionLocationRedirectIntent(orderDetailsResponse.data.address.latitude,orderDetailsResponse.data.address.longitude)
        }

        requireView().findViewById<TextView>(R.id.rateSellerBtn).setOnClickListener {
            // Passes type "store", which makes postReviewApi send store_id and post to the store
            // review endpoint.
            showRatePopup("store",orderDetailsResponse.data.store_id,orderDetailsResponse.data.store_name)
        }
    }

    private fun setOrderDetails() {

        requireView().findViewById<TextView>(R.id.orderNumber).text = "#" + orderDetailsResponse.data.order_number
        requireView().findViewById<TextView>(R.id.sellerName).text = getString(R.string.seller) + "  " + orderDetailsResponse.data.store_name
        // Any payment_method other than "card" or "cash" leaves the text the layout already holds.
        if(orderDetailsResponse.data.payment_method == "card") {
            requireView().findViewById<TextView>(R.id.paymentMethod).text = getString(R.string.card)
        } else if(orderDetailsResponse.data.payment_method == "cash") {
            requireView().findViewById<TextView>(R.id.paymentMethod).text = getString(R.string.cash)
        }
        requireView().findViewById<TextView>(R.id.orderDate).text = orderDetailsResponse.data.date
        requireView().findViewById<TextView>(R.id.orderStatus).text = orderDetailsResponse.data.status_name
        // Joins the address parts in a fixed order with ", ", keeping separators around empty
        // parts. For example, an empty apartment and floor "2" give ", 2, ...".
        requireView().findViewById<TextView>(R.id.deliveryAddress).text = orderDetailsResponse.data.address.apartment_number + ", " + orderDetailsResponse.data.address.floor_number + ", " + orderDetailsResponse.data.address.building_name + ", " + orderDetailsResponse.data.address.area + ", " + orderDetailsResponse.data.address.street_name + ", " + orderDetailsResponse.data.address.full_address

        // Only "1" shows the cancel button, in yellow. "2", "3", "4" and "7" use avocado. "5", "6"
        // and any unlisted value use rosy pink with cancel hidden.
        when(orderDetailsResponse.data.status) {
            "1" -> {
                requireView().findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.round_yellow)
                requireView().findViewById<TextView>(R.id.orderStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.butterscotch));
                requireView().findViewById<TextView>(R.id.cancelOrderBtn).visibility = View.VISIBLE
            }
            "2" -> {
                requireView().findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.round_avocado)
                requireView().findViewById<TextView>(R.id.orderStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.avocado));
                requireView().findViewById<TextView>(R.id.cancelOrderBtn).visibility = View.GONE
            }
            "3" -> {
                requireView().findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.round_avocado)
                requireView().findViewById<TextView>(R.id.orderStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.avocado));
                requireView().findViewById<TextView>(R.id.cancelOrderBtn).visibility = View.GONE
            }
            "4" -> {
                requireView().findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.round_avocado)
                requireView().findViewById<TextView>(R.id.orderStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.avocado));
                requireView().findViewById<TextView>(R.id.cancelOrderBtn).visibility = View.GONE
            }
            "5" -> {
                requireView().findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.round_rosy_pink)
                requireView().findViewById<TextView>(R.id.orderStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.rosy_pink));
                requireView().findViewById<TextView>(R.id.cancelOrderBtn).visibility = View.GONE
            }
            "6" -> {
                requireView().findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.round_rosy_pink)
                requireView().findViewById<TextView>(R.id.orderStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.rosy_pink));
                requireView().findViewById<TextView>(R.id.cancelOrderBtn).visibility = View.GONE
            }
            "7" -> {
                requireView().findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.round_avocado)
                requireView().findViewById<TextView>(R.id.orderStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.avocado));
                requireView().findViewById<TextView>(R.id.cancelOrderBtn).visibility = View.GONE
            }
            else -> {
                requireView().findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.round_rosy_pink)
                requireView().findViewById<TextView>(R.id.orderStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.rosy_pink));
                requireView().findViewById<TextView>(R.id.cancelOrderBtn).visibility = View.GONE
            }
        }

        // The amounts are strings from the server, shown as received with the currency string
        // appended. No rounding or number formatting is done here.
        requireView().findViewById<TextView>(R.id.subTotalAmount).text = orderDetailsResponse.data.sub_total + " " + getString(R.string.aed)
        requireView().findViewById<TextView>(R.id.serviceChargeAmount).text = orderDetailsResponse.data.service_charge + " " + getString(R.string.aed)
        requireView().findViewById<TextView>(R.id.shippingFeesAmount).text = orderDetailsResponse.data.shipping_price + " " + getString(R.string.aed)
        requireView().findViewById<TextView>(R.id.vatAmount).text = orderDetailsResponse.data.vat + " " + getString(R.string.aed)
        requireView().findViewById<TextView>(R.id.grandTotalAmount).text = orderDetailsResponse.data.total + " " + getString(R.string.aed)

        initializeRecyclerview()

        // The rate-seller button appears only for status "4". Every other status hides it, so each
        // reload sets it again.
        requireView().findViewById<TextView>(R.id.rateSellerBtn).visibility = if(orderDetailsResponse.data.status == "4") View.VISIBLE else View.GONE
    }

    private fun initializeRecyclerview() {
        requireView().findViewById<RecyclerView>(R.id.orderProductRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.orderProductRecycler).removeAllViews()
        // A new layout manager and adapter are set on every call, so a repeated response rebuilds
        // the list from the new products.
        requireView().findViewById<RecyclerView>(R.id.orderProductRecycler).layoutManager = LinearLayoutManager(requireContext())
        // Passes the context, two nulls, this fragment and the products of the parsed order.
        requireView().findViewById<RecyclerView>(R.id.orderProductRecycler).adapter = OrdersProductAdapter(
            requireContext(),
            null,
            null,
            this,
            orderDetailsResponse.data.products
        )
    }

    private fun orderDetailApi() {

        // A LinkedHashMap keeps the headers in insertion order: the bearer token from preferences,
        // the app language, and a request for a JSON reply.
        val apiHeaders: MutableMap<String, String> = LinkedHashMap()
        apiHeaders["Authorization"] = "Bearer " + preferencesHelper.getToken()
        apiHeaders["Accept-Language"] = preferencesHelper.getAppLang()
        apiHeaders["Accept"] = "application/json"

        // Left empty, so the GET carries no query parameters. The log line prints it as "{}" after
        // the URL.
        val apiParams: MutableMap<String, String> = LinkedHashMap()

        // Shown before the request starts. Both callbacks dismiss it first, even when the view is
        // already gone.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))

        Log.d("orders", APIURL.orders() + "/" + orderId + apiParams)

        AndroidNetworking.get(APIURL.orders() + "/" + orderId)
            .addHeaders(apiHeaders)
            .addQueryParameter(apiParams)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // If the fragment's view was destroyed while the request was in flight, the
                    // callback stops here. Otherwise requireView would throw.
                    if (view == null) return
                    Log.d("orders", response.toString())
                    // Assigning the field here is what lets the guarded address tap work.
                    orderDetailsResponse = Gson().fromJson(response.toString(), OrderDetailsResponse::class.java)
                    setOrderDetails()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("orders", anError.errorBody.toString())
                    val errorResponse = helperMethods.errorResponse(anError)
                    // When the token check reports a problem, the whole host activity is closed.
                    // Any other error shows the server's message in an alert.
                    if (helperMethods.checkTokenValidation(errorResponse.status_code,errorResponse.message)) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), errorResponse.message)
                    }
                }
            })
    }

    /**
     * Builds a dialog that cannot be cancelled, so it closes only through "maybe later" or a valid
     * send. The window background is made transparent so only the inflated layout is drawn.
     */
    fun showRatePopup(type: String, id: String, name: String) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.rating_popup, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        dialogView.findViewById<TextView>(R.id.rateName).text = name

        // The label starts from the bar's current float rating as a string, for example "0.0". The
        // listener below updates it on each change.
        dialogView.findViewById<TextView>(R.id.ratingBasedCmd).text = helperMethods.ratingContent(dialogView.findViewById<RatingBar>(R.id.ratingBar).rating.toString())
        dialogView.findViewById<RatingBar>(R.id.ratingBar).onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar: RatingBar?, rating: Float, fromUser: Boolean ->
            dialogView.findViewById<TextView>(R.id.ratingBasedCmd).text = helperMethods.ratingContent(rating.toString())
        }

        dialogView.findViewById<TextView>(R.id.send).setOnClickListener {
            // Checks run in order: a non-empty comment first, then connectivity. When either
            // fails, the dialog stays open so the user can retry without losing input.
            if(dialogView.findViewById<EditText>(R.id.comments).text.toString().isEmpty()) {
                helperMethods.showToastMessage(getString(R.string.please_feel_free_to_leave_your_comments))
            } else if(!helperMethods.isConnectingToInternet()) {
                helperMethods.AlertPopup(getString(R.string.internet_connection_failed), getString(R.string.please_check_your_internet_connection_and_try_again))
            } else {
                alertDialog.dismiss()
                // toInt truncates the float rating, so 3.5 stars is sent as "3". The dialog is
                // dismissed before the request starts.
                postReviewApi(type, id, dialogView.findViewById<RatingBar>(R.id.ratingBar).rating.toInt().toString(), dialogView.findViewById<EditText>(R.id.comments).text.toString())
            }
        }

        dialogView.findViewById<TextView>(R.id.mayBeLater).setOnClickListener {
            alertDialog.dismiss()
        }
    }

    // Cancel Order Api
    private fun cancelOrderApi() {

        val apiHeaders: MutableMap<String, String> = LinkedHashMap()
        apiHeaders["Authorization"] = "Bearer " + preferencesHelper.getToken()
        apiHeaders["Accept-Language"] = preferencesHelper.getAppLang()
        apiHeaders["Accept"] = "application/json"

        val apiParams: MutableMap<String, String> = LinkedHashMap()
        // The request goes out as a form POST, with _method asking the server to treat it as PUT.
        apiParams["_method"] = "PUT"
        // "5" is the same status value that setOrderDetails styles rosy pink with cancel hidden.
        apiParams["status_id"] = "5"

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))

        Log.d("orders", APIURL.orders() + "/" + orderId + apiParams)

        AndroidNetworking.post(APIURL.orders() + "/" + orderId)
            .addHeaders(apiHeaders)
            .addBodyParameter(apiParams)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("orders", response.toString())
                    val successResponse = Gson().fromJson(response.toString(), GeneralResponse::class.java)
                    helperMethods.showToastMessage(successResponse.message)
                    // After a successful cancel, the fragment leaves instead of reloading. The
                    // server message is shown as a toast first.
                    requireActivity().onBackPressed()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("orders", anError.errorBody.toString())
                    val errorResponse = helperMethods.errorResponse(anError)
                    if (helperMethods.checkTokenValidation(errorResponse.status_code,errorResponse.message)) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), errorResponse.message)
                    }
                }
            })
    }

    // Post Review Api
    private fun postReviewApi(type: String, id: String, rate: String, comment: String) {

        val apiHeaders: MutableMap<String, String> = LinkedHashMap()
        apiHeaders["Authorization"] = "Bearer " + preferencesHelper.getToken()
        apiHeaders["Accept-Language"] = preferencesHelper.getAppLang()
        apiHeaders["Accept"] = "application/json"

        val apiParams: MutableMap<String, String> = LinkedHashMap()
        // Picks the id key from the type. A type other than "product" or "store" sends neither
        // key.
        if(type == "product") apiParams["product_id"] = id
        else if(type == "store") apiParams["store_id"] = id
        apiParams["rate"] = rate
        apiParams["review"] = comment
        apiParams["order_id"] = orderId

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))

        Log.d("postReview", if(type == "store") APIURL.reviewStore() else (if(type == "product") APIURL.reviewProduct() else "") + apiParams)

        // The endpoint follows the same type choice as the id key above.
        AndroidNetworking.post(if(type == "store") APIURL.reviewStore() else if(type == "product") APIURL.reviewProduct() else "")
            .addHeaders(apiHeaders)
            .addBodyParameter(apiParams)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("postReview", response.toString())
                    val successResponse = Gson().fromJson(response.toString(), GeneralResponse::class.java)
                    // Success only shows the server message. The popup is already closed and the
                    // rate button keeps its current visibility.
                    helperMethods.showToastMessage(successResponse.message)
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("postReview", anError.errorBody.toString())
                    val errorResponse = helperMethods.errorResponse(anError)
                    // Same token handling as the other two requests: an invalid token closes the
                    // host activity, and otherwise the message is alerted.
                    if (helperMethods.checkTokenValidation(errorResponse.status_code,errorResponse.message)) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), errorResponse.message)
                    }
                }
            })
    }
}
