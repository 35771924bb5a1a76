/*
 * Shows the list of offers. The list is fetched once and then kept on the fragment instance. When
 * the view is created, offersArrayList is checked: if it is empty, showOffersApi fetches the list,
 * and if not, the cached list is bound at once. A successful reply replaces the list and calls
 * initializeRecyclerview. That method binds the adapter and shows emptyLayout only when there are
 * no offers. On error the progress dialog is dismissed, then the activity is finished if the token
 * check says so, or an alert is shown.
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
import digital.upbeat.tootee_user.adapter.OffersAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.Offer.Data
import digital.upbeat.tootee_user.model_classes.Offer.OffersListResponse
import kotlinx.android.synthetic.main.fragment_offers.view.*
import org.json.JSONObject

class Offers : Fragment() {

    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper

    /**
     * Held by the fragment rather than the view, so it survives the view being destroyed and
     * rebuilt, for example when returning from the back stack.
     */
    var offersArrayList: ArrayList<Data> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUtilities()
        clickEvents()

        // An empty list is treated as not yet loaded, so a server reply with zero offers causes a
        // new fetch every time the view is recreated.
        if(offersArrayList.isEmpty()) {
            showOffersApi()
        }else {
            initializeRecyclerview()
        }
    }

    private fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
    }

    private fun initializeRecyclerview() {
        requireView().offersRecycler.setHasFixedSize(true)
        // A fresh layout manager and adapter are set on every call, so calling this again after a
        // refetch rebinds the whole list.
        requireView().offersRecycler.removeAllViews()
        requireView().offersRecycler.layoutManager = LinearLayoutManager(requireContext())
        requireView().offersRecycler.adapter = OffersAdapter(requireContext(),this,offersArrayList)
        // emptyLayout is visible only when there are zero offers and hidden otherwise.
        requireView().emptyLayout.visibility =
            if (offersArrayList.isEmpty()) View.VISIBLE
            else View.GONE
    }

    private fun clickEvents () {

    }

    private fun showOffersApi() {

        val headerMap: MutableMap<String, String> = java.util.LinkedHashMap()
        headerMap["Authorization"] = "Bearer ${preferencesHelper.getToken()}"
        headerMap["Accept-Language"] = preferencesHelper.getAppLang()
        headerMap["Accept"] = "application/json"

        // Left empty, so no query parameters are sent.
        val body: MutableMap<String, String> = java.util.LinkedHashMap()

        Log.d("showOffers", APIURL.showOffers() + body.toString())

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.showOffers()).addHeaders(headerMap).addQueryParameter(body)
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                @SuppressLint("WrongConstant")
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // Skips the view work if the view was destroyed while the request was pending,
                    // since requireView would throw.
                    if (view == null) return
                    Log.d("showOffers", response.toString())
                    val offersResponse = Gson().fromJson(response.toString(),
                        OffersListResponse::class.java)

                    // Replaces the list reference instead of appending, so repeated fetches never
                    // duplicate entries.
                    offersArrayList = offersResponse.data
                    initializeRecyclerview()
                }

                @SuppressLint("WrongConstant")
                override fun onError(anError: ANError) {

                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    // Show Error Message
                    Log.d("showOffers", anError.errorBody.toString())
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
