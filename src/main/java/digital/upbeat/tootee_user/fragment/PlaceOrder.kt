/*
 * Shows a checkout screen. It reads the delivery address and note from the fragment arguments,
 * loads the cart priced for that address, fills in the address and price lines, pins the address
 * on a map, and posts the order with the chosen payment method. onViewCreated parses the arguments
 * and starts the cart request first, then wires the clicks, then starts the map, because the
 * request and the map callback both read address. The cart is held in
 * GlobalData.cartDetailsResponse, which the summary and the order request both read and which is
 * replaced by an empty cart after an order succeeds.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.Address.Address
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.Data

import org.json.JSONObject

class PlaceOrder: Fragment() {

    /**
     * Built from the "address" JSON argument and read by the cart request, the summary, the order
     * request and the map marker.
     */
    lateinit var address: Address
    lateinit var preferencesHelper: PreferencesHelper
    lateinit var helperMethods: HelperMethods
    lateinit var onMapReadyCallback : OnMapReadyCallback
    /**
     * Sent as the order's "message" field and stays empty when the argument is absent.
     */
    var addNote: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_place_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initializeUtilities must run before the other two calls, since it sets address and both
        // of them depend on it.
        initializeUtilities()
        clickEvents()
        initializeMap()
    }


    private fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
        // Callers must pass arguments holding an "address" JSON string, because cartDetailsApi
        // reads address.id right after this block.
        arguments?.let {
            address = Gson().fromJson(arguments?.getString("address","") ,Address::class.java)
            addNote = it.getString("addNote","")
        }
        // Started only after address is assigned, since the request's query uses its id.
        cartDetailsApi()
    }

    private fun clickEvents() {
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.payOrderAmount).setOnClickListener {
            placeOrderApi()
        }
        requireView().findViewById<TextView>(R.id.changeAddress).setOnClickListener {
            requireActivity().onBackPressed()
        }
        // Each radio unchecks the other when it becomes checked, so at most one payment method is
        // selected at a time.
        requireView().findViewById<RadioButton>(R.id.creditCardRadio).setOnCheckedChangeListener { _, checked ->
            if (checked){
                requireView().findViewById<RadioButton>(R.id.cashOnDeliveryRadio).isChecked = false
            }
        }
        requireView().findViewById<RadioButton>(R.id.cashOnDeliveryRadio).setOnCheckedChangeListener { _, checked ->
            if (checked){
                requireView().findViewById<RadioButton>(R.id.creditCardRadio).isChecked = false
            }
        }
        // Credit card is the default: checking it fires the listener above, which clears cash on
        // delivery.
        requireView().findViewById<RadioButton>(R.id.creditCardRadio).isChecked = true
    }

    private fun setOrderDetails() {
        // Six address parts are joined with ", " and nothing is skipped, so an empty floor gives
        // text like "12, , Tower, …".
        requireView().findViewById<TextView>(R.id.fullAddress).text =  address.apartment_number + ", " + address.floor_number + ", " + address.building_name + ", " + address.area + ", " + address.street_name + ", " + address.full_address
        requireView().findViewById<TextView>(R.id.phoneNumber).text = getString(R.string.mobile_number) + "  " + address.mobile_number
        // Server amounts are shown exactly as received, with the currency label appended, for
        // example "40.00" shown as "40.00 AED".
        requireView().findViewById<TextView>(R.id.subTotalAmount).text = GlobalData.cartDetailsResponse.data.cart_subtotal + " " + getString(R.string.aed)
        requireView().findViewById<TextView>(R.id.serviceChargeAmount).text = GlobalData.cartDetailsResponse.data.service_charge + " " + getString(R.string.aed)
        requireView().findViewById<TextView>(R.id.shippingFeesAmount).text = GlobalData.cartDetailsResponse.data.shipping_fee + " " + getString(R.string.aed)
        requireView().findViewById<TextView>(R.id.vatAmount).text = GlobalData.cartDetailsResponse.data.vat + " " + getString(R.string.aed)
        requireView().findViewById<TextView>(R.id.grandTotalAmount).text = GlobalData.cartDetailsResponse.data.cart_total + " " + getString(R.string.aed)
    }

    private fun cartDetailsApi() {
        //headers
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"
        //parameters
        val parameters: MutableMap<String, String> = LinkedHashMap()
        // The cart is requested per address, so the fees and totals shown match this delivery
        // location.
        parameters["address_id"] = address.id
        Log.d("cart" ,APIURL.cart() + parameters)
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.cart())
            .addHeaders(headers)
            .addQueryParameter(parameters)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // The progress dialog is dismissed first, so it never stays on screen. After
                    // that the callback stops if the fragment's view is gone, since the UI calls
                    // below need it.
                    if (view == null) return
                    Log.d("cart" ,response.toString())
                    // Stored globally so that placeOrderApi can read the cart id later.
                    GlobalData.cartDetailsResponse = Gson().fromJson(response.toString(),CartDetailsResponse::class.java)
                    // Updates the host activity's cart badge to show the number of items in the
                    // cart.
                    requireActivity().findViewById<TextView>(R.id.hostCartCount).text = GlobalData.cartDetailsResponse.data.items.size.toString()
                    setOrderDetails()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("cart", anError.errorBody.toString())
                    // The error body is read as GeneralResponse.
                    val generalResponse = helperMethods.errorResponse(anError)
                    // When checkTokenValidation returns true, the host activity is finished.
                    // Otherwise the server message is shown in an alert.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code ,generalResponse.message)){
                        requireActivity().finish()
                    }else
                        helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                }
            })
    }

    fun placeOrderApi() {
        //headers
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"
        //parameters
        val parameters: MutableMap<String, String> = LinkedHashMap()
        parameters["message"] = addNote
        // This relies on cartDetailsApi having filled GlobalData first. A tap before the cart
        // loads sends whatever cart is already stored there.
        parameters["cart_id"] = GlobalData.cartDetailsResponse.data.id
        parameters["address_id"] = address.id
        // Cash on delivery maps to "cash" and credit card to "card". If neither radio is checked,
        // an empty string is sent.
        val paymentMethod = if (requireView().findViewById<RadioButton>(R.id.cashOnDeliveryRadio).isChecked) "cash"
            else if (requireView().findViewById<RadioButton>(R.id.creditCardRadio).isChecked) "card"
            else ""
        parameters["payment_method"] = paymentMethod
        Log.d("orders" ,APIURL.orders() + parameters)
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIURL.orders())
            .addHeaders(headers)
            .addBodyParameter(parameters)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // Same guard as in the cart request: the dialog is dismissed, then nothing
                    // else runs once the view is destroyed.
                    if (view == null) return
                    Log.d("orders" ,response.toString())
                    val generalResponse = Gson().fromJson(response.toString(),GeneralResponse::class.java)
                    helperMethods.showToastMessage(generalResponse.message)
                    // Replaces the global cart with an empty one, so the badge on the next line
                    // shows 0 and later screens see no stored cart.
                    GlobalData.cartDetailsResponse = CartDetailsResponse(Data("", "", "", "", ArrayList(), "", "", ""), "", false, "")
                    requireActivity().findViewById<TextView>(R.id.hostCartCount).text = GlobalData.cartDetailsResponse.data.items.size.toString()
                    // Swaps in OrderDone with slide animations and adds it to the back stack under
                    // "OrderDone", so Back returns here.
                    requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.frameContainer, OrderDone()).addToBackStack("OrderDone").commit()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    // The error path mirrors the cart request: dialog dismissed, view checked,
                    // then either the token check finishes the activity or an alert is shown.
                    if (view == null) return
                    Log.d("orders", anError.errorBody.toString())
                    val generalResponse = helperMethods.errorResponse(anError)
                    if (helperMethods.checkTokenValidation(generalResponse.status_code ,generalResponse.message)){
                        requireActivity().finish()
                    }else
                        helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                }
            })
    }

    private fun initializeMap(){
        // Kept as a field and run once the SupportMapFragment has its GoogleMap ready.
        onMapReadyCallback = OnMapReadyCallback { googleMap ->
            googleMap.isTrafficEnabled = false
            googleMap.isIndoorEnabled = true
            googleMap.isBuildingsEnabled = true
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            // Rotation is off while zoom controls and the map toolbar are on.
            googleMap.uiSettings.isRotateGesturesEnabled = false
            googleMap.uiSettings.isZoomControlsEnabled = true
            googleMap.uiSettings.isMapToolbarEnabled = true
            var option = MarkerOptions()
            option.position(LatLng(address.latitude.toDouble(),address.longitude.toDouble()))
            option.draggable(true)
            option.title(address.address)
            option.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE))
            googleMap.addMarker(option)
            // The camera zooms to level 20 centred on the same point as the marker.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(address.latitude.toDouble(),address.longitude.toDouble()), 20F))
         }
        // The layout must hold a SupportMapFragment with id map as a child fragment. Otherwise
        // this cast fails.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(onMapReadyCallback)
    }
}
