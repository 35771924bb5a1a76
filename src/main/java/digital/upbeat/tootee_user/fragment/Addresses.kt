/*
 * Shows the signed-in user's saved addresses in a list and lets them add a new one or delete one.
 * onViewCreated builds the helpers, reads the arguments and wires the buttons. onStart then
 * fetches the list, so the fetch always runs after that setup and runs again on every later start.
 * Both the fetch reply and the delete reply replace addressArrayList and rebuild the RecyclerView
 * with a new AddressAdapter, which receives this fragment. deleteAddress asks for confirmation in
 * a dialog before the delete request is sent.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import digital.upbeat.tootee_user.adapter.AddressAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.Address.Address
import digital.upbeat.tootee_user.model_classes.Address.AddressListResponse
import digital.upbeat.tootee_user.utils.alertActionClickListner

import org.json.JSONObject

class Addresses : Fragment() {

    lateinit var preferencesHelper: PreferencesHelper
    lateinit var helperMethods: HelperMethods

    /**
     * page and addNote are filled from the fragment arguments in initializeUtilities; their empty
     * defaults hold only until then.
     */
    var page = ""
    var addNote = ""
    /**
     * Each successful fetch or delete reply replaces this list rather than adding to it, and
     * initializeRecyclerview hands the current reference to a fresh adapter.
     */
    var addressArrayList = ArrayList<Address>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_addresses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
    }

    /**
     * Fetching here rather than in onViewCreated reloads the list whenever the fragment starts
     * again. It relies on initializeUtilities having already set helperMethods and
     * preferencesHelper, because lateinit fields throw if read before they are set.
     */
    override fun onStart() {
        super.onStart()
        getAddressListApi()
    }

    private fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())

        // The arguments must exist and contain "page", or the !! throws a NullPointerException.
        // For addNote the "" default covers a missing key, but null arguments still throw at the
        // !!.
        page = arguments?.getString("page")!!
        addNote = arguments?.getString("addNote", "")!!

    }

    private fun clickEvents() {
        // The !! calls assume the inflated layout has navBack and addNewAddressBtn; this runs from
        // onViewCreated, where view is already set.
        view?.findViewById<ImageView>(R.id.navBack)!!.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Replaces the whole frameContainer with an empty AddUpdateAddress and puts it on the back
        // stack, so pressing back returns to this list, and its onStart reloads the addresses.
        view?.findViewById<LinearLayout>(R.id.addNewAddressBtn)!!.setOnClickListener {
            requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.sliding_in_left,
                R.anim.sliding_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            ).replace(R.id.frameContainer, AddUpdateAddress()).addToBackStack("AddUpdateAddress")
                .commit()
        }
    }

    /**
     * Rebuilds from scratch on every call: a new layout manager and a new adapter over the current
     * addressArrayList, rather than notifying an existing adapter.
     */
    private fun initializeRecyclerview() {
        view?.findViewById<RecyclerView>(R.id.myAddressRecycler)!!.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.myAddressRecycler)!!.removeAllViews()
        view?.findViewById<RecyclerView>(R.id.myAddressRecycler)!!.layoutManager =
            LinearLayoutManager(requireContext())
        view?.findViewById<RecyclerView>(R.id.myAddressRecycler)!!.adapter =
            AddressAdapter(requireContext(), this, addressArrayList)
        // Exactly one of the recycler and emptyLayout is visible; an empty list, for example after
        // the last address is deleted, shows emptyLayout.
        if (addressArrayList.isNotEmpty()) {
            view?.findViewById<RecyclerView>(R.id.myAddressRecycler)!!.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.emptyLayout)!!.visibility = View.GONE
        } else {
            view?.findViewById<LinearLayout>(R.id.emptyLayout)!!.visibility = View.VISIBLE
            view?.findViewById<RecyclerView>(R.id.myAddressRecycler)!!.visibility = View.GONE
        }
    }

    /**
     * Public so code holding this fragment can call it; the adapter built in
     * initializeRecyclerview receives this fragment. Nothing is sent until the user taps OK, and
     * cancel does nothing.
     */
    fun deleteAddress(address: Address) {
        helperMethods.showAlertDialog(
            requireContext(),
            object : alertActionClickListner {
                override fun onActionOk() {
                    // address.id becomes the last path segment of the delete URL.
                    removeAddressApi(address.id)
                }

                override fun onActionCancel() {

                }
            },
            getString(R.string.alert),
            getString(R.string.are_you_sure_delete_address) + "  " + address.address,
            false,
            getString(R.string.ok),
            getString(R.string.cancel)
        )
    }

    /**
     * Sends a GET with the stored token as a Bearer header, the app language and a JSON Accept
     * header. The parameter map is empty, so no query parameters are added.
     */
    private fun getAddressListApi() {
        val headersMap = mutableMapOf<String, String>()
        headersMap["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headersMap["Accept-Language"] = preferencesHelper.getAppLang()
        headersMap["Accept"] = "application/json"

        val parameters = mutableMapOf<String, String>()

        // Both callbacks dismiss this dialog first, before the view check, so it closes even when
        // the fragment's view is already gone.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        Log.d("userAddress", APIURL.userAddress() + parameters)
        AndroidNetworking.get(APIURL.userAddress()).addHeaders(headersMap)
            .addQueryParameter(parameters).setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // The view may have been destroyed while the request was in flight; returning
                    // here avoids reaching the !! lookups in initializeRecyclerview with a null
                    // view.
                    if (view == null) return
                    Log.d("userAddress", response.toString())
                    val commonResponse = Gson().fromJson(
                        response.toString(),
                        AddressListResponse::class.java
                    )
                    addressArrayList = commonResponse.data

                    initializeRecyclerview()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("userAddress", anError.errorBody.toString())
                    val commonResponse =
                        helperMethods.errorResponse(anError)
                    // If checkTokenValidation returns true for the status code and message, the
                    // whole activity is closed instead of showing the alert; any other error shows
                    // its message in a popup.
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
     * Sent as a POST with _method=DELETE as a query parameter, asking the server to treat it as a
     * delete of userAddress()/addressId.
     */
    private fun removeAddressApi(addressId: String) {
        val headersMap = mutableMapOf<String, String>()
        headersMap["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headersMap["Accept-Language"] = preferencesHelper.getAppLang()
        headersMap["Accept"] = "application/json"

        val parameters = mutableMapOf<String, String>()
        parameters["_method"] = "DELETE"

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        Log.d("userAddress", APIURL.userAddress() + "/" + addressId + parameters)
        AndroidNetworking.post(APIURL.userAddress() + "/" + addressId)
            .addHeaders(headersMap).addQueryParameter(parameters).setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("userAddress", response.toString())
                    // The delete reply is parsed as an address list, and its data becomes the
                    // shown list, so no second fetch follows a delete.
                    val commonResponse = Gson().fromJson(
                        response.toString(),
                        AddressListResponse::class.java
                    )
                    // The toast shows the reply's message.
                    helperMethods.showToastMessage(commonResponse.message)
                    addressArrayList = commonResponse.data

                    initializeRecyclerview()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("userAddress", anError.errorBody.toString())
                    val commonResponse =
                        helperMethods.errorResponse(anError)
                    // Same error path as the fetch: a true result from checkTokenValidation closes
                    // the activity, and any other error shows a popup.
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


}
