/*
 * Shows one offer loaded from the server. The offer id comes from the fragment arguments.
 * onViewCreated sets up the helpers and the click listeners, then starts the GET request. On
 * success the JSON is parsed into offerDetailsResponse. setOfferDetails reads that field to fill
 * the header views, then gives the product list to a recycler adapter. Tapping the store image
 * opens ShopDetails, but only once that field has been assigned, so a tap before the reply arrives
 * does nothing. On failure the progress dialog is dismissed, then the activity is finished if the
 * token check says so, or an alert is shown.
 */
package digital.upbeat.tootee_user.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.adapter.OfferProductAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.OfferDetails.OfferDetailsResponse
import kotlinx.android.synthetic.main.fragment_offer_details.view.*
import org.json.JSONObject

class OfferDetails : Fragment() {

    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * Assigned only in onResponse, and each reader either runs after that assignment or checks
     * isInitialized first; reading it earlier throws.
     */
    lateinit var offerDetailsResponse: OfferDetailsResponse
    /**
     * Stays empty when there are no arguments or no "offerId" key, and the request URL then ends
     * in a bare "/".
     */
    var offerId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offer_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters, because offersDetailsApi uses helperMethods and preferencesHelper,
        // which are assigned only in initializeUtilities.
        initializeUtilities()
        clickEvents()
        offersDetailsApi()
    }

    private fun initializeUtilities() {
        arguments?.let { offerId = it.getString("offerId", "") }
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
    }
    @SuppressLint("SetTextI18n")
    private fun clickEvents () {

        requireView().navBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        requireView().storeImage.setOnClickListener {
            // Ignores taps made before the first successful response, since the store id is read
            // from the parsed response.
            if (!::offerDetailsResponse.isInitialized) return@setOnClickListener
            val shopDetails = ShopDetails()
            val args =Bundle()
            args.putString("storeId",offerDetailsResponse.data.store.id)
            shopDetails.arguments = args
            // Replaces the frameContainer content with the store page and adds it to the back
            // stack under "ShopDetails", so back returns to this offer; the four animations are
            // enter, exit, popEnter and popExit in that order.
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.sliding_in_left,  // enter
                    R.anim.sliding_out_right,  // exit
                    android.R.anim.slide_in_left,   // popEnter
                    android.R.anim.slide_out_right  // popExit
                )
                .replace(R.id.frameContainer, shopDetails).addToBackStack("ShopDetails").commit()
        }
    }

    private fun setOfferDetails() {
        requireView().offerName.text = offerDetailsResponse.data.name
        helperMethods.loadImage(offerDetailsResponse.data.store.image,requireView().storeImage)
        requireView().storeName.text = offerDetailsResponse.data.store.store_name
        // Joins the sub-category names, putting " ," before every name except the first; for
        // example A, B and C give "A ,B ,C", and an empty list leaves the description blank.
        val sb = StringBuffer()
        for (i in offerDetailsResponse.data.store.admin_sub_categories.indices) {
            if (sb.toString().isNotEmpty()) {
                sb.append(" ,")
            }
            sb.append(offerDetailsResponse.data.store.admin_sub_categories[i].name)
        }
        requireView().storeDescription.text = sb.toString()
        // For example, a discount_percentege of 20 renders as the localized label followed by " :
        // 20 %".
        requireView().discount.text = getString(R.string.discount)+ " : " + offerDetailsResponse.data.discount_percentege +" %"
        requireView().endDate.text = getString(R.string.offer_valid)+ " : "+ offerDetailsResponse.data.discount_end
        // The recycler is filled only after the header fields, and both read the same parsed
        // response.
        initializeRecyclerview()
    }

    private fun initializeRecyclerview() {
        requireView().productsRecycler.setHasFixedSize(true)
        requireView().productsRecycler.removeAllViews()
        requireView().productsRecycler.layoutManager = LinearLayoutManager(requireContext())
        // Shows specific_products when that list is non-empty, and otherwise falls back to the
        // general products list.
        requireView().productsRecycler.adapter = OfferProductAdapter(requireContext(),this,if(offerDetailsResponse.data.specific_products.isNotEmpty()) offerDetailsResponse.data.specific_products else offerDetailsResponse.data.products)
    }

    fun offersDetailsApi() {
        val headerMap: MutableMap<String, String> = java.util.LinkedHashMap()
        // The token and language come from stored preferences, so this must run after
        // preferencesHelper is assigned.
        headerMap["Authorization"] = "Bearer ${preferencesHelper.getToken()}"
        headerMap["Accept-Language"] = preferencesHelper.getAppLang()
        headerMap["Accept"] = "application/json"

        // Left empty, so addQueryParameter adds nothing to the request.
        val body: MutableMap<String, String> = java.util.LinkedHashMap()

        Log.d("offers", APIURL.offers()+"/"+offerId + " " + body.toString())

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        // The request URL is the offers base followed by "/" and the offer id.
        AndroidNetworking.get(APIURL.offers()+"/"+offerId).addHeaders(headerMap).addQueryParameter(body)
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                @SuppressLint("WrongConstant")
                override fun onResponse(response: JSONObject) {
                    // The dialog is dismissed before the view check, so it closes even if the
                    // fragment's view has been destroyed meanwhile.
                    helperMethods.dismissProgressDialog()
                    // A null view means the view was torn down while the request was pending;
                    // continuing would make requireView throw.
                    if (view == null) return
                    Log.d("offers", response.toString())
                    offerDetailsResponse = Gson().fromJson(response.toString(),
                        OfferDetailsResponse::class.java)
                    setOfferDetails()
                }

                @SuppressLint("WrongConstant")
                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    // Show Error Message
                    Log.d("offers", anError.errorBody.toString())
                    val response = helperMethods.errorResponse(anError)

                    // When the token check returns true, the activity is finished and no alert is
                    // shown.
                    if (helperMethods.checkTokenValidation(response.status_code,response.message)) {
                        requireActivity().finish()
                        return
                    }

                    helperMethods.AlertPopup(getString(R.string.alert), response.message)
                }
            })
    }
}
