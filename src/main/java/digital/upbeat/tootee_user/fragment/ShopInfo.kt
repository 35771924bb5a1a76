/*
 * Shows one store's details screen: a fetch by store id fills the header, the contact links and a
 * three-tab area (opening hours, gallery grid and map). onViewCreated reads the storeId argument,
 * builds the helpers and fires storeInfoApi, then wires the click listeners. The listeners work
 * before any data exists, because the request is asynchronous. When the JSON arrives it is parsed
 * into shopInfoResponse, which every later step reads. Rendering then runs in order: text fields,
 * the selected tab, the gallery adapter, and finally the map callback. Listeners that need store
 * data return early until the response has been stored.
 */
package digital.upbeat.tootee_user.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import digital.upbeat.tootee_user.adapter.GalleryAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.ShopInfo.ShopInfoResponse
import org.json.JSONObject

class ShopInfo : Fragment() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * Set only in the success callback of storeInfoApi; any code reading it earlier must check
     * isInitialized or it throws UninitializedPropertyAccessException.
     */
    lateinit var shopInfoResponse: ShopInfoResponse
    lateinit var onMapReadyCallback:OnMapReadyCallback
    /**
     * Selects which of the three tab panels changeTab reveals. Only "opening_hours", "gallery" and
     * "map" match a branch; any other value leaves all panels hidden.
     */
    var currentTab = "opening_hours"
    /**
     * Appended to the request path; stays empty when the fragment has no arguments or no "storeId"
     * key.
     */
    var storeId = ""

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shop_info, container, false)
    }

    /**
     * initializeUtilities must run before clickEvents, since the listeners use helperMethods,
     * which is assigned there.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun initializeUtilities() {
        // getString with a default returns "" rather than null when the key is absent, so storeId
        // never becomes null.
        arguments?.let{
            storeId = it.getString("storeId", "")
        }
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
        // Called last because the request needs preferencesHelper for its headers and
        // helperMethods for the progress dialog.
        storeInfoApi()

    }

    private fun clickEvents() {
        requireView().findViewById<ImageView>(R.id.navBack)
            .setOnClickListener { requireActivity().onBackPressed() }

        requireView().findViewById<TextView>(R.id.openingHoursLabel).setOnClickListener {
            currentTab = "opening_hours"
            changeTab()
        }

        requireView().findViewById<TextView>(R.id.galleryLabel).setOnClickListener {
            currentTab = "gallery"
            changeTab()
        }

        requireView().findViewById<TextView>(R.id.mapLabel).setOnClickListener {
            currentTab = "map"
            changeTab()
        }

        requireView().findViewById<RelativeLayout>(R.id.merchantPolicyLayout)
            .setOnClickListener {
                // Guards against taps made before storeInfoApi has succeeded, when the lateinit
                // property would throw.
                if (!::shopInfoResponse.isInitialized) return@setOnClickListener
                val fragment = Pages()
                val args = Bundle()
                args.putString("page", "merchant_policy")
                args.putString("page_content", shopInfoResponse.data.policy)
                fragment.arguments = args
                // The four animations are the enter and exit for this push, then popEnter and
                // popExit for going back. addToBackStack lets Back return to this screen instead
                // of leaving it.
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(
                    R.anim.sliding_in_left, R.anim.sliding_out_right,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right
                )
                    .replace(R.id.frameContainer, fragment).addToBackStack("Pages").commit()
            }


        requireView().findViewById<LinearLayout>(R.id.whatsAppLink).setOnClickListener {
            if (!::shopInfoResponse.isInitialized) return@setOnClickListener

            // An "smsto:" URI with ACTION_SENDTO opens a message thread to that number. setPackage
            // then limits resolution to the WhatsApp app, so no chooser of SMS apps appears.
            val smsNumber = Uri.parse("smsto:${shopInfoResponse.data.whatsapp_number}")
            val intent = Intent(Intent.ACTION_SENDTO, smsNumber)
            intent.putExtra("sms_body", "")
            intent.setPackage("com.whatsapp")
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.instagramLink).setOnClickListener {
            if (!::shopInfoResponse.isInitialized) return@setOnClickListener
            // The field is appended to the Instagram base URL, so it is used as a profile path
            // (for example "shopname") and not as a full link.
            val uri = Uri.parse("https://www.instagram.com/${shopInfoResponse.data.instagram_link}")

// create the intent with the action and data
            val intent = Intent(Intent.ACTION_VIEW, uri)

// start the activity
            startActivity(intent)
        }

        requireView().findViewById<TextView>(R.id.storeAddress).setOnClickListener {
            if (!::shopInfoResponse.isInitialized) return@setOnClickListener
            // Passes the raw coordinates to the helper, which builds and launches the location
            // intent.
            helperMethods.ActionLocationRedirectIntent(shopInfoResponse.data.latitude, shopInfoResponse.data.longitude)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setStoreDetails() {
        // Joins sub-category names, adding the separator only before the second and later items.
        // For ["Cakes","Flowers"] this gives "Cakes ,Flowers"; an empty list leaves the
        // description empty.
        var buffer = StringBuffer()
        helperMethods.loadImage(shopInfoResponse.data.image, requireView().findViewById(R.id.storeImage))
        requireView().findViewById<TextView>(R.id.storeName).text = shopInfoResponse.data.store_name
        for (item in shopInfoResponse.data.admin_sub_category){
            if (buffer.toString().length>0){
                buffer.append(" ,")
            }
            buffer.append(item.name)
        }
        requireView().findViewById<TextView>(R.id.storeDescription).text = buffer.toString()
        // Shows the numeric average followed by the helper's text label for that same value.
        requireView().findViewById<TextView>(R.id.storeRating).text ="${shopInfoResponse.data.avarage_rating} ${helperMethods.ratingContent(shopInfoResponse.data.avarage_rating)}"
        requireView().findViewById<TextView>(R.id.merchantCode).text = shopInfoResponse.data.merchant_code
        requireView().findViewById<TextView>(R.id.serviceCharge).text = shopInfoResponse.data.service_charge
        // Builds a range from the two bounds with localized words. For min 1 and max 3 it renders
        // "1 <hours> <to> 3 <hours>".
        requireView().findViewById<TextView>(R.id.deliveryTime).text = "${shopInfoResponse.data.min_delivery_time} ${getString(R.string.hours)} ${getString(R.string.to)} ${shopInfoResponse.data.max_delivery_time} ${getString(R.string.hours)}"
        requireView().findViewById<TextView>(R.id.minOrderAmount).text = "${shopInfoResponse.data.min_order_amount} ${getString(R.string.aed)}"
        // Only the exact string "1" counts as yes; any other value, null included, shows "no".
        requireView().findViewById<TextView>(R.id.acceptOnlinePayment).text = if (shopInfoResponse.data.accept_online_payment=="1") getString(R.string.yes) else getString(
            R.string.no)
        requireView().findViewById<TextView>(R.id.storeAddress).text = shopInfoResponse.data.location_address
        requireView().findViewById<TextView>(R.id.storePhoneNumber).text = shopInfoResponse.data.mobile_number
        requireView().findViewById<TextView>(R.id.storeEmail).text = shopInfoResponse.data.email_address
        // Each day shows "from to until" only when both bounds are non-null. If either is missing,
        // the day shows the holiday string; the same rule repeats for every weekday below.
        requireView().findViewById<TextView>(R.id.monday).text =  if (shopInfoResponse.data.opening_hours.monday_from!=null && shopInfoResponse.data.opening_hours.monday_to!=null) "${shopInfoResponse.data.opening_hours.monday_from} ${getString(R.string.to)} ${shopInfoResponse.data.opening_hours.monday_to}" else getString(R.string.holiday)
        requireView().findViewById<TextView>(R.id.tuesday).text =  if (shopInfoResponse.data.opening_hours.tuesday_from!=null && shopInfoResponse.data.opening_hours.tuesday_to!=null) "${shopInfoResponse.data.opening_hours.tuesday_from} ${getString(R.string.to)} ${shopInfoResponse.data.opening_hours.tuesday_to}" else getString(R.string.holiday)
        requireView().findViewById<TextView>(R.id.wednesday).text =  if (shopInfoResponse.data.opening_hours.wednesday_from!=null && shopInfoResponse.data.opening_hours.wednesday_to!=null) "${shopInfoResponse.data.opening_hours.wednesday_from} ${getString(R.string.to)} ${shopInfoResponse.data.opening_hours.wednesday_to}" else getString(R.string.holiday)
        requireView().findViewById<TextView>(R.id.thursday).text =  if (shopInfoResponse.data.opening_hours.thursday_from!=null && shopInfoResponse.data.opening_hours.thursday_to!=null) "${shopInfoResponse.data.opening_hours.thursday_from} ${getString(R.string.to)} ${shopInfoResponse.data.opening_hours.thursday_to}" else getString(R.string.holiday)
        requireView().findViewById<TextView>(R.id.friday).text =  if (shopInfoResponse.data.opening_hours.friday_from!=null && shopInfoResponse.data.opening_hours.friday_to!=null) "${shopInfoResponse.data.opening_hours.friday_from} ${getString(R.string.to)} ${shopInfoResponse.data.opening_hours.friday_to}" else getString(R.string.holiday)
        requireView().findViewById<TextView>(R.id.saturday).text =  if (shopInfoResponse.data.opening_hours.saturday_from!=null && shopInfoResponse.data.opening_hours.saturday_to!=null) "${shopInfoResponse.data.opening_hours.saturday_from} ${getString(R.string.to)} ${shopInfoResponse.data.opening_hours.saturday_to}" else getString(R.string.holiday)
        requireView().findViewById<TextView>(R.id.sunday).text =  if (shopInfoResponse.data.opening_hours.sunday_from!=null && shopInfoResponse.data.opening_hours.sunday_to!=null) "${shopInfoResponse.data.opening_hours.sunday_from} ${getString(R.string.to)} ${shopInfoResponse.data.opening_hours.sunday_to}" else getString(R.string.holiday)
    }

    /**
     * Resets all three labels, underlines and panels first, so exactly one tab is highlighted
     * afterwards whatever was selected before. This works without data, so the tab labels respond
     * even before the fetch finishes.
     */
    private fun changeTab() {
        requireView().findViewById<TextView>(R.id.openingHoursLabel).setTextColor(ContextCompat.getColor(requireContext(), R.color.warm_grey))
        requireView().findViewById<TextView>(R.id.galleryLabel).setTextColor(ContextCompat.getColor(requireContext(), R.color.warm_grey))
        requireView().findViewById<TextView>(R.id.mapLabel).setTextColor(ContextCompat.getColor(requireContext(), R.color.warm_grey))

        requireView().findViewById<View>(R.id.openingHoursViewLine).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.galleryViewLine).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.mapViewLine).visibility = View.INVISIBLE

        requireView().findViewById<LinearLayout>(R.id.openingHoursLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.galleryLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.mapLayout).visibility = View.GONE

        // Repaints only the chosen tab black and makes its underline and panel visible.
        when (currentTab) {
            "opening_hours" -> {
                requireView().findViewById<TextView>(R.id.openingHoursLabel).setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                requireView().findViewById<View>(R.id.openingHoursViewLine).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.openingHoursLayout).visibility = View.VISIBLE
            }
            "gallery" -> {
                requireView().findViewById<TextView>(R.id.galleryLabel).setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                requireView().findViewById<View>(R.id.galleryViewLine).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.galleryLayout).visibility = View.VISIBLE
            }
            "map" -> {
                requireView().findViewById<TextView>(R.id.mapLabel).setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                requireView().findViewById<View>(R.id.mapViewLine).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.mapLayout).visibility = View.VISIBLE
            }
        }
    }

    /**
     * The gallery is a three-column grid. Its adapter receives this fragment plus the response's
     * image list, so a new response replaces the whole adapter.
     */
    private fun initializeRecyclerview() {
        requireView().findViewById<RecyclerView>(R.id.galleryRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.galleryRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.galleryRecycler).layoutManager = GridLayoutManager(requireContext(), 3)
        requireView().findViewById<RecyclerView>(R.id.galleryRecycler).adapter = GalleryAdapter(requireContext(), this, shopInfoResponse.data.images)
    }

    private fun initializeMap() {
        // The lambda reads shopInfoResponse when the map becomes ready, not when it is created, so
        // it relies on the response already being stored, which storeInfoApi ensures before
        // calling initializeMap.
        onMapReadyCallback = OnMapReadyCallback { googleMap ->

            googleMap.isTrafficEnabled = false
            googleMap.isIndoorEnabled = true
            googleMap.isBuildingsEnabled = true
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            googleMap.uiSettings.isRotateGesturesEnabled = false
            googleMap.uiSettings.isZoomControlsEnabled = true
            googleMap.uiSettings.isMapToolbarEnabled = true


            // add the store marker
            val markerOpt = MarkerOptions()

            // The same coordinates feed both the marker and the camera target below, so the store
            // pin ends up centred.
            markerOpt.position(
                LatLng(
                    shopInfoResponse.data.latitude.toDouble(),
                    shopInfoResponse.data.longitude.toDouble()
                )
            )

            markerOpt.draggable(true)
            markerOpt.title(shopInfoResponse.data.store_name)
            markerOpt.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE))

            googleMap.addMarker(markerOpt)

            // Zoom level 20 is close to the maximum street-level zoom, and animateCamera moves
            // there with a transition rather than a jump.
            googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(shopInfoResponse.data.latitude.toDouble(), shopInfoResponse.data.longitude.toDouble()), 20f))

        }
        // Expects the layout to nest a SupportMapFragment with id map inside this fragment, so it
        // is looked up through childFragmentManager. getMapAsync invokes the callback on the main
        // thread once the map is ready.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(onMapReadyCallback)

    }

    /**
     * Sends a GET to the store-info endpoint followed by "/storeId", carrying the bearer token,
     * the app language and a JSON Accept header. It shows a blocking progress dialog until either
     * callback runs.
     */
    fun storeInfoApi() {
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers.put("Authorization", "Bearer ${preferencesHelper.getToken()}")
        headers.put("Accept-Language", preferencesHelper.getAppLang())
        headers.put("Accept", "application/json")
        // This map is empty, so addQueryParameter adds nothing and the URL stays exactly the path
        // built below.
        val params: Map<String, String> = LinkedHashMap()
        Log.d("storeInfo", "${APIURL.storeInfo()}/$storeId $params")
        // Shown before the request starts; both callbacks dismiss it as their first step, so it
        // closes even if the view is already gone.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get("${APIURL.storeInfo()}/$storeId")
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // The callback can arrive after the user has left this screen. With no view,
                    // requireView and the view lookups would throw, so the result is dropped.
                    if (view == null) return
                    Log.d("storeInfo", response.toString())
                    // Gson maps the JSON keys onto ShopInfoResponse fields by name. The assignment
                    // must precede the four calls below, all of which read it.
                    shopInfoResponse =
                        Gson().fromJson(response.toString(), ShopInfoResponse::class.java)
                    // The order of these calls sets what the user sees: the fields are filled
                    // first, then the saved tab is applied, then the gallery and the map are
                    // built.
                    setStoreDetails()
                    changeTab()
                    initializeRecyclerview()
                    initializeMap()
                }

                // Turns the error into a status code and a message through the helper. When
                // checkTokenValidation returns false the message is shown in an alert; when it
                // returns true the hosting activity is finished.
                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("storeReviews", anError.errorBody.toString())
                    val generalResponse = helperMethods.errorResponse(anError)
                    if (!helperMethods.checkTokenValidation(generalResponse.status_code,
                            generalResponse.message)){
                        helperMethods.AlertPopup(getString(R.string.alert),generalResponse.message)
                    }else{
                        requireActivity().finish()
                    }
                }
            })
    }

}
