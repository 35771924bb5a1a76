/*
 * Shows the user's favorite stores and favorite products in one list that switches between two
 * tabs, and sends the requests to the favorites, addToFavorite and addProductToFavorite endpoints.
 * onViewCreated sets up the helpers and wires the tabs. It draws the store tab while both lists
 * are still empty, then calls favoriteStoresApi, whose single response fills both
 * productsArrayList and storesArrayList. The shared currentTab field decides which list
 * initializeRecyclerview binds to favoriteRecycler and whether emptyLayout is shown. Each add
 * method ends by calling favoriteStoresApi again, so a successful call reloads both lists and
 * redraws the current tab. All three requests use the same headers and the same error path, which
 * either finishes the host activity or shows an alert.
 */
package digital.upbeat.tootee_user.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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
import digital.upbeat.tootee_user.adapter.FavoriteProductAdapter
import digital.upbeat.tootee_user.adapter.FavoriteStoreAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.Favorite.FavoriteResponse
import digital.upbeat.tootee_user.model_classes.FavoriteList.FavoriteListResponse
import digital.upbeat.tootee_user.model_classes.FavoriteList.Product
import digital.upbeat.tootee_user.model_classes.FavoriteList.Store
import org.json.JSONObject

@Suppress("DEPRECATION")
class Favorites : Fragment() {
    /**
     * Created in initializeUtilities and used by every request for the progress dialog, toasts,
     * error parsing and alerts, so it must be set before any API call.
     */
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * Each favoriteStoresApi response replaces this list with a new object rather than changing it
     * in place, so an adapter built earlier keeps the old list until a new adapter is made.
     */
    var productsArrayList = ArrayList<Product>()
    var storesArrayList = ArrayList<Store>()
    /**
     * Holds either "store" or "product"; changeTab and initializeRecyclerview do nothing for any
     * other value.
     */
    var currentTab = "store"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run first, because clickEvents and favoriteStoresApi read the lateinit helpers and
        // would throw if they were unset.
        initializeUtilities()
        clickEvents()
        favoriteStoresApi()
    }

    private fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
    }

    private fun clickEvents() {
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.storesTab).setOnClickListener {
            currentTab = "store"
            changeTab()
        }
        requireView().findViewById<TextView>(R.id.productsTab).setOnClickListener {
            currentTab = "product"
            changeTab()
        }

        // Draws the store tab before any data arrives, so with both lists still empty the empty
        // layout shows until the response redraws the list.
        currentTab = "store"
        changeTab()
    }

    /**
     * Colors the active tab black and the other warm grey, shows only the active tab's underline,
     * then rebuilds the list for that tab.
     */
    private fun changeTab() {
        if (currentTab == "store") {
            requireView().findViewById<TextView>(R.id.storesTab).setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
            requireView().findViewById<TextView>(R.id.productsTab).setTextColor(ContextCompat.getColor(requireContext(), R.color.warm_grey))

            requireView().findViewById<View>(R.id.storesTabViewLine).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.productsTabViewLine).visibility = View.INVISIBLE

            initializeRecyclerview()
        } else if (currentTab == "product") {
            requireView().findViewById<TextView>(R.id.storesTab).setTextColor(ContextCompat.getColor(requireContext(), R.color.warm_grey))
            requireView().findViewById<TextView>(R.id.productsTab).setTextColor(ContextCompat.getColor(requireContext(), R.color.black))

            requireView().findViewById<View>(R.id.storesTabViewLine).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.productsTabViewLine).visibility = View.VISIBLE

            initializeRecyclerview()
        }
    }

    /**
     * Gives favoriteRecycler a new layout manager and a new adapter over whatever list object the
     * field holds now. For example, after a response with 0 stores and 3 products, the store tab
     * shows emptyLayout, while the product tab hides it and shows 3 rows.
     */
    private fun initializeRecyclerview() {
        requireView().findViewById<RecyclerView>(R.id.favoriteRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.favoriteRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.favoriteRecycler).layoutManager = LinearLayoutManager(requireContext())

        if (currentTab == "store") {
            // The fragment itself is passed to the adapter along with the current list.
            requireView().findViewById<RecyclerView>(R.id.favoriteRecycler).adapter = FavoriteStoreAdapter(requireContext(), this, storesArrayList)

            if (storesArrayList.isEmpty()){
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            }else{
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
            }
        } else if (currentTab == "product") {
            requireView().findViewById<RecyclerView>(R.id.favoriteRecycler).adapter = FavoriteProductAdapter(requireContext(), this, productsArrayList)

            if (productsArrayList.isEmpty()){
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            }else{
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
            }
        }
    }
    /**
     * Fetches both favorite lists with one GET request and redraws the current tab when the
     * response arrives.
     */
    fun favoriteStoresApi() {
        val headerMap = LinkedHashMap<String, String>()
        // The token and language are read from preferences at call time, so the latest stored
        // values are sent.
        headerMap["Authorization"] = "Bearer ${preferencesHelper.getToken()}"
        headerMap["Accept-Language"] = preferencesHelper.getAppLang()
        headerMap["Accept"] = "application/json"

        // This map is empty, so no query parameters are added and the log line shows the URL
        // followed by {}.
        val bodyMap = LinkedHashMap<String, String>()
        Log.d("favoriteStores", APIURL.favoriteStores() + bodyMap.toString())

        // The dialog opens before the request and each callback closes it first.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.favoriteStores())
            .addHeaders(headerMap)
            .addQueryParameter(bodyMap)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The dialog is dismissed before the view check so it never stays open. If the
                    // view has been destroyed, the method returns before requireView is reached,
                    // because requireView would throw.
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("favoriteStores", response.toString())
                    val favoriteListResponse: FavoriteListResponse =
                        Gson().fromJson(
                            response.toString(), FavoriteListResponse::class.java
                        )

                    // Both lists come from the same response whichever tab is active, but only the
                    // current tab is redrawn.
                    productsArrayList = favoriteListResponse.data.products
                    storesArrayList = favoriteListResponse.data.stores

                    initializeRecyclerview()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("favoriteStores", anError.errorBody.toString())
                    val generalResponse: GeneralResponse =
                        helperMethods.errorResponse(anError)

                    // When checkTokenValidation returns true for the status code and message, the
                    // host activity is closed. Otherwise the server message is shown in an alert.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message)){
                        requireActivity().finish()
                    }else{
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            generalResponse.message
                        )
                    }
                }
            })
    }

    /**
     * Sends a GET request with the store id as the last path segment; for an id of "12" the URL is
     * addToFavorite() followed by "/12".
     */
    fun addToFavoriteApi(storeId:String) {
        val headerMap = LinkedHashMap<String, String>()
        headerMap["Authorization"] = "Bearer ${preferencesHelper.getToken()}"
        headerMap["Accept-Language"] = preferencesHelper.getAppLang()
        headerMap["Accept"] = "application/json"

        val bodyMap = LinkedHashMap<String, String>()
        Log.d("addToFavorite", APIURL.addToFavorite() + "/$storeId $bodyMap")

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.addToFavorite() +"/$storeId")
            .addHeaders(headerMap)
            .addQueryParameter(bodyMap)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("addToFavorite", response.toString())
                    val favoriteResponse: FavoriteResponse =
                        Gson().fromJson(
                            response.toString(), FavoriteResponse::class.java
                        )

                    // Shows the server's message, then reloads through favoriteStoresApi, which
                    // opens its own progress dialog and redraws the current tab.
                    helperMethods.showToastMessage(favoriteResponse.message)
                    favoriteStoresApi()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("addToFavorite", anError.errorBody.toString())
                    val generalResponse: GeneralResponse =
                        helperMethods.errorResponse(anError)

                    // Same error handling as favoriteStoresApi: the activity closes when token
                    // validation returns true, otherwise an alert appears.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message)){
                        requireActivity().finish()
                    }else{
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            generalResponse.message
                        )
                    }
                }
            })
    }

    /**
     * Same flow as addToFavoriteApi, but the product id is appended to the addProductToFavorite
     * URL.
     */
    fun addProductToFavoriteApi(productId:String) {
        val headerMap = LinkedHashMap<String, String>()
        headerMap["Authorization"] = "Bearer ${preferencesHelper.getToken()}"
        headerMap["Accept-Language"] = preferencesHelper.getAppLang()
        headerMap["Accept"] = "application/json"

        val bodyMap = LinkedHashMap<String, String>()
        Log.d("addProductToFavorite", APIURL.addProductToFavorite() + "/$productId $bodyMap")

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.addProductToFavorite() +"/$productId")
            .addHeaders(headerMap)
            .addQueryParameter(bodyMap)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("addProductToFavorite", response.toString())
                    val favoriteResponse: FavoriteResponse =
                        Gson().fromJson(
                            response.toString(), FavoriteResponse::class.java
                        )

                    helperMethods.showToastMessage(favoriteResponse.message)
                    // The reload goes through favoriteStoresApi because its response also carries
                    // the product list that the product tab shows.
                    favoriteStoresApi()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("addProductToFavorite", anError.errorBody.toString())
                    val generalResponse: GeneralResponse =
                        helperMethods.errorResponse(anError)

                    // A token-validation result of true closes the host activity; anything else
                    // shows the server message in an alert.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message)){
                        requireActivity().finish()
                    }else{
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            generalResponse.message
                        )
                    }
                }
            })
    }
}
