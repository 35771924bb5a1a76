/*
 * Shows stores and products that match the text typed into the search field, in two vertical
 * lists. Every edit calls searchApi. If the field is blank it clears both lists; otherwise it
 * posts the trimmed text, and an optional category id from the fragment arguments, with auth and
 * language headers. A successful response replaces both list fields, and initializeRecyclerview
 * rebuilds the adapters and sets the visibility of the section labels and the empty layout.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.adapter.SearchProductAdapter
import digital.upbeat.tootee_user.adapter.SearchStoreAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.Search.Product
import digital.upbeat.tootee_user.model_classes.Search.SearchResponse
import digital.upbeat.tootee_user.model_classes.Search.Store

import kotlinx.android.synthetic.main.fragment_search.*

import org.json.JSONObject

class Search : Fragment() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * Reassigned, not mutated, on every search, so the adapters only see a new list after
     * initializeRecyclerview runs again.
     */
    var productsArrayList: ArrayList<Product> = ArrayList()
    var storesArrayList: ArrayList<Store> = ArrayList()
    /**
     * Empty means no category filter, because searchApi only sends the id when it is non-empty.
     */
    var adminMainCategoryId = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before searchApi, which reads helperMethods and preferencesHelper
        // and would throw on unset lateinit fields.
        initializeUtilities()
        clickEvents()
        // On first open the field is blank, so this only clears the lists and shows the empty
        // layout without any request.
        searchApi()
    }

    private fun initializeUtilities() {
        arguments?.let {
            // Falls back to an empty string when the arguments lack this key.
            adminMainCategoryId = it.getString("adminMainCategoryId","")
        }
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
    }

    private fun clickEvents() {
        cancelBtn.setOnClickListener {
            requireActivity().onBackPressed()
        }

        searchEditFrame.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, including the clear from xMarkBtn, so each keystroke starts
                // its own request and results are applied in whatever order they arrive.
                searchApi()
                // Checks the raw, untrimmed text, so whitespace-only input keeps the clear button
                // visible while searchApi treats the field as empty.
                val isEmpty = s.toString().isEmpty()
                if (isEmpty) {
                    xMarkBtn.visibility = View.GONE
                } else {
                    xMarkBtn.visibility = View.VISIBLE
                }
            }
        })
        xMarkBtn.setOnClickListener {
            // Setting the text fires afterTextChanged, which clears both lists and hides this
            // button.
            searchEditFrame.text = "".toEditable()
        }
    }

    private fun initializeRecyclerview() {
        //store recyclerView
        searchStoreRecycler.setHasFixedSize(true)
        searchStoreRecycler.removeAllViews()
        searchStoreRecycler.layoutManager = LinearLayoutManager(requireContext())
        // A new adapter is built around the current list object, because the fields are replaced
        // rather than updated in place.
        searchStoreRecycler.adapter = SearchStoreAdapter(requireContext(),this,storesArrayList
        )

        searchProductRecycler.setHasFixedSize(true)
        searchProductRecycler.removeAllViews()
        searchProductRecycler.layoutManager = LinearLayoutManager(requireContext())
        searchProductRecycler.adapter = SearchProductAdapter(requireContext(),this,productsArrayList
            )

        if(storesArrayList.isEmpty())
            storeLabel.visibility = View.GONE
        else storeLabel.visibility = View.VISIBLE

        if(productsArrayList.isEmpty())
            productsLabel.visibility = View.GONE
        else productsLabel.visibility = View.VISIBLE

        // Shown only when both lists are empty, for example after a blank search or a response
        // with no stores and no products.
        if(storesArrayList.isEmpty() && productsArrayList.isEmpty())
            emptyLayout.visibility = View.VISIBLE
        else emptyLayout.visibility = View.GONE
    }

    fun searchApi() {
        // Trimmed, so input like "  " counts as empty and sends no request.
        if (searchEditFrame.toText().isEmpty()){
            productsArrayList = ArrayList()
            storesArrayList = ArrayList()
            initializeRecyclerview()
            return
        }
        // Bearer token and app language come from stored preferences on every call.
        val headersMap: MutableMap<String, String> = LinkedHashMap()
        headersMap["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headersMap["Accept-Language"] = preferencesHelper.getAppLang()
        headersMap["Accept"] = "application/json"

        val params: MutableMap<String, String> = LinkedHashMap()
        params["text"] = searchEditFrame.toText()
        if(adminMainCategoryId.isNotEmpty())
            params["admin_main_category_id"] = adminMainCategoryId
        Log.d("search",APIURL.search()+params)

        // Each request shows the dialog, and both callbacks dismiss it before anything else.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIURL.search()).addHeaders(headersMap)
            .addBodyParameter(params).setPriority(Priority.HIGH).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // Stops when the fragment's view is gone before the response arrives, because
                    // initializeRecyclerview touches views and calls requireContext.
                    if (view == null) return
                    Log.d("search",response.toString())
                    val searchResponse: SearchResponse =
                        Gson().fromJson(response.toString(), SearchResponse::class.java)
                    // Both lists are taken straight from the parsed data object.
                    productsArrayList = searchResponse.data.products
                    storesArrayList = searchResponse.data.stores
                    initializeRecyclerview()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("search",anError.errorBody.toString())
                    val generalResponse: GeneralResponse =
                        helperMethods.errorResponse(anError)
                    val isSessionExpired = helperMethods.checkTokenValidation(
                        generalResponse.status_code,
                        generalResponse.message
                    )
                    // An expired session closes the hosting activity; any other error shows the
                    // server message in an alert.
                    if (isSessionExpired) {
                        requireActivity().finish()
                    } else helperMethods.AlertPopup(getString(R.string.alert),
                        generalResponse.message)
                }
            })
    }

    private fun String.toEditable(): Editable {
        return Editable.Factory.getInstance().newEditable(this)
    }

    /**
     * Trims surrounding whitespace so both the emptiness check and the sent "text" parameter
     * ignore it.
     */
    private fun EditText.toText(): String {
        return text.toString().trim()
    }
}
