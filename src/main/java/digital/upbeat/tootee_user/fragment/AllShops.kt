/*
 * Shows a two-column grid of stores taken from one of two server lists, chosen by the "viaFrom"
 * argument. onViewCreated reads the argument and builds the helpers, then storesApi sets the title
 * and sends the request. On success it replaces storesArrayList and builds the grid from it. The
 * request runs once per view creation, not on every start.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.adapter.ShopsGridAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.Stores.Data
import digital.upbeat.tootee_user.model_classes.Stores.StoresResponse

import org.json.JSONObject

class AllShops : Fragment() {

    lateinit var preferencesHelper: PreferencesHelper
    lateinit var helperMethods: HelperMethods

    /**
     * Only "recommendedStores" or "bestSellingStores" select a list; any other value, including
     * the empty default, matches neither branch in storesApi.
     */
    var viaFrom = ""
    var storesArrayList = ArrayList<Data>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_all_shops, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUtilities()
        clickEvents()
    }

    private fun initializeUtilities() {
        // requireArguments throws when there are no arguments, so this check guards it; a missing
        // key yields "".
        if (arguments != null) {
            viaFrom = requireArguments().getString("viaFrom", "")
        }

        // Both helpers must be set before storesApi, which reads these lateinit fields.
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())

        storesApi()
    }

    private fun clickEvents() {
        view?.findViewById<ImageView>(R.id.navBack)!!.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun storesApi() {
        val headersMap = mutableMapOf<String, String>()
        headersMap["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headersMap["Accept-Language"] = preferencesHelper.getAppLang()
        headersMap["Accept"] = "application/json"

        val parameters = mutableMapOf<String, String>()

        // Example: viaFrom "bestSellingStores" picks APIURL.bestSellingStores() and the
        // best_selling title. With any other value, url stays "" and the title keeps its layout
        // text.
        var url = ""
        if (viaFrom == "recommendedStores") {
            url = APIURL.recommendedStores()
            view?.findViewById<TextView>(R.id.actionBarTitle)!!.text =
                getString(R.string.recommended_for_you)
        } else if (viaFrom == "bestSellingStores") {
            url = APIURL.bestSellingStores()
            view?.findViewById<TextView>(R.id.actionBarTitle)!!.text =
                getString(R.string.best_selling)
        }

        Log.d(viaFrom, "$url$parameters")
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        // Same Bearer token, language and JSON headers as the other requests; the parameter map is
        // empty.
        AndroidNetworking.get(url).addHeaders(headersMap)
            .addQueryParameter(parameters).setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // The view may be gone by the time the reply arrives; returning here keeps the
                    // !! lookups in initializeRecyclerview from running on a null view.
                    if (view == null) return
                    Log.d(viaFrom, response.toString())
                    val commonResponse = Gson().fromJson(
                        response.toString(),
                        StoresResponse::class.java
                    )
                    // The parsed data replaces the whole list.
                    storesArrayList = commonResponse.data

                    initializeRecyclerview()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d(viaFrom, anError.errorBody.toString())
                    val commonResponse =
                        helperMethods.errorResponse(anError)
                    // If checkTokenValidation returns true, the activity is closed; otherwise the
                    // error message is shown in a popup.
                    if (helperMethods.checkTokenValidation(
                            commonResponse.status_code,
                            commonResponse.message
                        )
                    ) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), commonResponse.message)
                    }
                }
            })
    }

    /**
     * Rebuilt on each call with a two-column GridLayoutManager and a new ShopsGridAdapter over the
     * current list. An empty list just leaves the grid blank, since no empty-state view is
     * toggled.
     */
    private fun initializeRecyclerview() {
        view?.findViewById<RecyclerView>(R.id.shopsGridRecycler)!!.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.shopsGridRecycler)!!.removeAllViews()

        view?.findViewById<RecyclerView>(R.id.shopsGridRecycler)!!.layoutManager =
            GridLayoutManager(requireContext(), 2)
        view?.findViewById<RecyclerView>(R.id.shopsGridRecycler)!!.adapter =
            ShopsGridAdapter(requireContext(), null, this, storesArrayList)
    }


}
