/*
 * Shows the reviews for a store or a product by reading an id from the fragment arguments,
 * fetching the reviews over HTTP and filling an average-rating label, a count label and a list.
 * onViewCreated runs initializeUtilities first, because the ids and helpers it sets are read by
 * every later step. It then sends the store request when a store id is present, and the product
 * request otherwise. Both requests parse their reply into the same storeReviewsResponse field.
 * setReviewDetails and initializeRecyclerview read that field, so they can run only after a
 * successful response.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.adapter.RatingReviewsAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.StoreReviews.StoreReviewsResponse
import org.json.JSONObject

class RatingReviews : Fragment() {

    /**
     * An empty string means the id was not given, and onViewCreated tests for emptiness to choose
     * which request to send.
     */
    var storeId: String = ""
    var productId: String = ""
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * Assigned only inside a success callback, so reading it before a response has been parsed
     * throws an uninitialized-property exception.
     */
    lateinit var storeReviewsResponse : StoreReviewsResponse
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rating_reviews, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
        // The store id wins when both ids are set. With neither id, no request is sent and the
        // labels keep their inflated content.
        if(storeId.isNotEmpty()){
            storeReviewsApi()
        } else if(productId.isNotEmpty()) {
            productReviewsApi()
        }
    }

    private fun initializeUtilities() {
        arguments?.let {
            // The default of "" covers a missing key, so the emptiness checks in onViewCreated
            // still hold.
            storeId = it.getString("storeId","")
            productId = it.getString("productId","")
        }
        // Built here rather than in a field initializer, because requireContext needs the fragment
        // to be attached.
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
    }

    private fun clickEvents() {
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun setReviewDetails() {
        // The label is the rating number, a space, then the text helperMethods.ratingContent gives
        // for that same number.
        requireView().findViewById<TextView>(R.id.avarageRating).text =
            ("${storeReviewsResponse.data.avarage_rating} "+
                    helperMethods.ratingContent(storeReviewsResponse.data.avarage_rating))
        requireView().findViewById<TextView>(R.id.ratingCount).text =
            "( ${storeReviewsResponse.data.count} ) ${getString(R.string.reviews)}"
        initializeRecyclerview()
    }

    private fun initializeRecyclerview() {
        val ratingReviewRecycler: RecyclerView =requireView().findViewById(R.id.ratingReviewRecycler)
        ratingReviewRecycler.setHasFixedSize(true)
        ratingReviewRecycler.removeAllViews()
        ratingReviewRecycler.layoutManager = LinearLayoutManager(requireContext())
        // The adapter receives this fragment along with the parsed review list it displays.
        ratingReviewRecycler.adapter = RatingReviewsAdapter(requireContext(), this,storeReviewsResponse.data.reviews)
    }

    private fun storeReviewsApi() {
        // The headers send the saved token as a bearer credential and the app language, and ask
        // for a JSON reply.
        var headers: MutableMap<String?, String?> = mutableMapOf()
        headers["Authorization"] = "Bearer "+preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"
        val param = java.util.LinkedHashMap<String,String>()

        Log.d("storeReviews", "${APIURL.storeReviews()}/$storeId $param")

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        // The id is added to the URL as a path segment, so storeId "7" requests the storeReviews()
        // URL followed by "/7".
        AndroidNetworking.get("${APIURL.storeReviews()}/$storeId").addHeaders(headers).addQueryParameter(param).setPriority(Priority.HIGH).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The dialog is dismissed before the view check, so it closes even when the
                    // user has already left the screen.
                    helperMethods.dismissProgressDialog()
                    // The reply can arrive after the view has been destroyed. Returning here stops
                    // setReviewDetails from calling requireView, which would throw.
                    if (view == null) return
                    Log.d("storeReviews", response.toString())
                    storeReviewsResponse = Gson().fromJson(response.toString(), StoreReviewsResponse::class.java)
                    setReviewDetails()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("storeReviews", anError.errorBody.toString())
                    val response: GeneralResponse = helperMethods.errorResponse(anError)
                    // When checkTokenValidation returns true, the hosting activity is finished;
                    // otherwise the server message is shown in an alert.
                    if (helperMethods.checkTokenValidation(response.status_code, response.message)) {
                        requireActivity().finish()
                        return
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), response.message)
                        return
                    }
                }
            })
    }

    /**
     * Follows the same steps as storeReviewsApi but calls the product endpoint, and parses the
     * reply into the same StoreReviewsResponse type.
     */
    private fun productReviewsApi() {
        var headers: MutableMap<String?, String?> = mutableMapOf()
        headers["Authorization"] = "Bearer "+preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"
        val param = java.util.LinkedHashMap<String,String>()

        Log.d("productReviews", "${APIURL.productReviews()}/$productId $param")

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get("${APIURL.productReviews()}/$productId").addHeaders(headers).addQueryParameter(param).setPriority(Priority.HIGH).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("productReviews", response.toString())
                    // The product reply overwrites the shared field, so setReviewDetails renders
                    // it the same way as a store reply.
                    storeReviewsResponse = Gson().fromJson(response.toString(), StoreReviewsResponse::class.java)
                    setReviewDetails()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("productReviews", anError.errorBody.toString())
                    val response: GeneralResponse = helperMethods.errorResponse(anError)
                    if (helperMethods.checkTokenValidation(response.status_code, response.message)) {
                        requireActivity().finish()
                        return
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), response.message)
                        return
                    }
                }
            })
    }
}
