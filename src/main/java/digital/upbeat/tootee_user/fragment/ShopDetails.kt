/*
 * Shows one store's page: it reads a storeId from the fragment arguments, loads the store from the
 * API and fills the header, a horizontal main category list, the subcategory list for the first
 * main category, the favourite icon and the cart summary. A filter panel takes the place of the
 * store details layout. Two spinners, each with a placeholder at index 0, and four radio buttons
 * that act as one sort group build a POST request, and its results replace the product list. Most
 * methods read the lateinit storeDetailsResponse, so the store request must succeed first. Every
 * request shows a loader, dismisses it in both callbacks, and stops early when the view has gone.
 */
package digital.upbeat.tootee_user.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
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
import digital.upbeat.tootee_user.adapter.ProductMainCategoryAdapter
import digital.upbeat.tootee_user.adapter.ProductSubCategoryAdapter
import digital.upbeat.tootee_user.adapter.ProductsFilterAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse
import digital.upbeat.tootee_user.model_classes.Favorite.FavoriteResponse
import digital.upbeat.tootee_user.model_classes.FilterProductList.Data
import digital.upbeat.tootee_user.model_classes.FilterProductList.FilterProductListResponse
import digital.upbeat.tootee_user.model_classes.ProductList.ProductListResponse
import digital.upbeat.tootee_user.model_classes.ProductList.SubCategory
import digital.upbeat.tootee_user.model_classes.StoreDetails.StoreDetailsResponse

import org.json.JSONObject

class ShopDetails : Fragment() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * Set only in the shopDetailsApi success callback. Filters, favourites and spinners read it,
     * so they need the store to have loaded first; reading a lateinit property before it is
     * assigned throws.
     */
    lateinit var storeDetailsResponse: StoreDetailsResponse
    /**
     * Empty when the argument is missing. It is used in the store and favourite URL paths, in the
     * bundles for ShopInfo and RatingReviews, and as the store_id filter parameter.
     */
    var storeId = ""
    /**
     * Set to the first main category's id when the store loads and used as the path segment of the
     * subcategory request; it is cleared after a filter response.
     */
    var mainCategoryId = ""
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_shop_details, container, false)
    }

    /**
     * initializeUtilities runs before clickEvents. Both call requireView, which is valid from this
     * callback onward.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
        // A view only receives key events while it has focus, so without these two lines the back
        // key listener below would never fire.
        view.isFocusableInTouchMode = true;
        view.requestFocus();
        // When the filter panel is open, Back closes it and reopens the store details, and
        // returning true keeps the host from also handling the key. In every other case it returns
        // false, so Back is handled normally.
        view.setOnKeyListener { v, keyCode, event ->
            if( keyCode == KeyEvent.KEYCODE_BACK )
            {
                if (requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility==View.VISIBLE){
                    requireView().findViewById<LinearLayout>(R.id.storeDetailLayout).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility = View.GONE
                    return@setOnKeyListener true
                }else
                {
                    return@setOnKeyListener false
                }
            }else
            {
                return@setOnKeyListener false
            }
        }
    }

    /**
     * Both lists are replaced wholesale by API responses, never appended to.
     */
    var subCategoriesArrayList = ArrayList<SubCategory>()
    /**
     * Holds the filter results. They are shown in the same recycler as subCategoriesArrayList, so
     * whichever of the subcategory or filter requests finishes last decides what that list shows.
     */
    var productFilterArrayList = ArrayList<Data>()

    @SuppressLint("SetTextI18n")
    private fun initializeUtilities() {
        // Clears the shared GlobalData.storeId each time this view is set up.
        GlobalData.storeId=""
        val bundle = arguments
        if (bundle != null) {
            // The default "" keeps storeId non-null when the key is absent.
            storeId = bundle.getString("storeId", "")
        }
        // Both helpers must be created before shopDetailsApi, which uses them for headers, the
        // loader and error handling.
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
        shopDetailsApi()
        // Favouriting needs a session, so the heart icon is shown only to logged-in users.
        if (preferencesHelper.isUserLogIn()) {
            requireView().findViewById<ImageView>(R.id.favoriteIcon).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.favoriteIcon).visibility = View.GONE
        }
        //cart Details Api
        if (GlobalData.cartDetailsResponse.data.items.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.cartCount).text =
                GlobalData.cartDetailsResponse.data.items.size.toString()
            requireView().findViewById<TextView>(R.id.cartTotalCount).text =
                GlobalData.cartDetailsResponse.data.cart_total+ " " + requireContext().resources.getString(
                    R.string.aed
                )
        } else {
            if (preferencesHelper.isUserLogIn())
                cartDetailsApi()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun clickEvents() {
        //go Back
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            // Delegates to the activity, which pops this fragment or closes the screen.
            requireActivity().onBackPressed()
        }
        //go Back
        requireView().findViewById<ImageView>(R.id.navBack1).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.storeDetailLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility = View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.basketLayout).setOnClickListener {
            // Replaces frameContainer with the cart and adds the transaction to the back stack, so
            // Back returns here. The four animations are enter, exit, popEnter and popExit.
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
                .replace(R.id.frameContainer, Cart())
                .addToBackStack("Cart")
                .commit()
        }
        //shop info click
        requireView().findViewById<LinearLayout>(R.id.shopInfo).setOnClickListener {
            // The new fragment gets the same storeId through its arguments bundle.
            val shopInfoFragment = ShopInfo()
            val bundle = Bundle()
            bundle.putString("storeId", storeId)
            shopInfoFragment.arguments = bundle
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
                .replace(R.id.frameContainer, shopInfoFragment)
                .addToBackStack("ShopInfo")
                .commit()
        }
        //ratingReviews click
        requireView().findViewById<TextView>(R.id.reviewsLabel).setOnClickListener {
            // Passes storeId the same way as the shop info click.
            val ratingReviewsFragment = RatingReviews()
            val bundle = Bundle()
            bundle.putString("storeId", storeId)
            ratingReviewsFragment.arguments = bundle
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
                .replace(R.id.frameContainer, ratingReviewsFragment)
                .addToBackStack("RatingReviews")
                .commit()
        }
        //fav icon click
        requireView().findViewById<ImageView>(R.id.favoriteIcon).setOnClickListener {
            // Each tap sends one request, and the server's reply sets the heart's state.
            addToFavoriteApi()
        }
        //open Filter
        requireView().findViewById<ImageView>(R.id.filterIcon).setOnClickListener {
            // storeDetailLayout and filterDesignLayout are kept mutually exclusive: every toggle
            // sets one to VISIBLE and the other to GONE.
            requireView().findViewById<LinearLayout>(R.id.storeDetailLayout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility = View.VISIBLE
        }
        //clear Filter
        requireView().findViewById<TextView>(R.id.clearAll).setOnClickListener {
            clearAllFilter()
        }
        // sorting
        requireView().findViewById<RadioButton>(R.id.priceLowToHigh).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                requireView().findViewById<RadioButton>(R.id.priceHighToLow).isChecked = false
                requireView().findViewById<RadioButton>(R.id.ratingLowToHigh).isChecked = false
                requireView().findViewById<RadioButton>(R.id.ratingHighToLow).isChecked = false
            }
        }
        requireView().findViewById<RadioButton>(R.id.priceHighToLow).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                requireView().findViewById<RadioButton>(R.id.priceLowToHigh).isChecked = false
                requireView().findViewById<RadioButton>(R.id.ratingLowToHigh).isChecked = false
                requireView().findViewById<RadioButton>(R.id.ratingHighToLow).isChecked = false
            }
        }
        requireView().findViewById<RadioButton>(R.id.ratingLowToHigh).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                requireView().findViewById<RadioButton>(R.id.priceLowToHigh).isChecked = false
                requireView().findViewById<RadioButton>(R.id.priceHighToLow).isChecked = false
                requireView().findViewById<RadioButton>(R.id.ratingHighToLow).isChecked = false
            }
        }
        requireView().findViewById<RadioButton>(R.id.ratingHighToLow).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                requireView().findViewById<RadioButton>(R.id.priceLowToHigh).isChecked = false
                requireView().findViewById<RadioButton>(R.id.priceHighToLow).isChecked = false
                requireView().findViewById<RadioButton>(R.id.ratingLowToHigh).isChecked = false
            }
        }

        //apply Filter
        requireView().findViewById<TextView>(R.id.applyFilter).setOnClickListener {
            // The panel is closed only when validation passes, so an invalid choice leaves the
            // panel open with a toast.
            if (filterValidation()) {
                requireView().findViewById<LinearLayout>(R.id.storeDetailLayout).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility = View.GONE
                filterProductsApi()
            }
        }
    }

    /**
     * Index 0 of each spinner is the placeholder, so position 0 means nothing was chosen. The
     * checks run in order (main category, sub category, connectivity), and the first failure shows
     * one message and returns false.
     */
    private fun filterValidation(): Boolean {
        if (requireView().findViewById<Spinner>(R.id.mainCategorySpinner).selectedItemPosition == 0) {
            helperMethods.showToastMessage(getString(R.string.please_select_main_category))
            return false
        } else if (requireView().findViewById<Spinner>(R.id.subCategorySpinner).selectedItemPosition == 0) {
            helperMethods.showToastMessage(getString(R.string.please_select_sub_category))
            return false
        }
        if (!helperMethods.isConnectingToInternet()) {
            helperMethods.AlertPopup(getString(R.string.internet_connection_failed), getString(R.string.please_check_your_internet_connection_and_try_again))
            return false
        }
        return true
    }

    /**
     * Unchecks every sort button, so the request falls back to its default sort, and rebuilds the
     * spinners from the store data.
     */
    private fun clearAllFilter() {
        requireView().findViewById<RadioButton>(R.id.priceLowToHigh).isChecked = false
        requireView().findViewById<RadioButton>(R.id.priceHighToLow).isChecked = false
        requireView().findViewById<RadioButton>(R.id.ratingLowToHigh).isChecked = false
        requireView().findViewById<RadioButton>(R.id.ratingHighToLow).isChecked = false
        setFilter()
    }

    /**
     * Runs only after a successful store response, so storeDetailsResponse is set here.
     */
    private fun setStoreDetails() {
        helperMethods.loadImage(storeDetailsResponse.data.image, requireView().findViewById<ImageView>(R.id.shopImage))
        requireView().findViewById<TextView>(R.id.shopName).text =
            storeDetailsResponse.data.store_name
        // Joins the admin subcategory names, adding the separator only once the buffer already
        // holds text. For example, ["Fruits", "Veg"] gives "Fruits ,Veg", and an empty list gives
        // "".
        val stringBuffer = StringBuffer()
        for (admin_sub_category in storeDetailsResponse.data.admin_sub_categories) {
            if (stringBuffer.toString().isNotEmpty()) {
                stringBuffer.append(" ,")
            }
            stringBuffer.append(admin_sub_category.name)
        }
        requireView().findViewById<TextView>(R.id.subCategoryNames).text =
            stringBuffer.toString()
        // Shows the average rating followed by the text that ratingContent returns for that
        // rating.
        requireView().findViewById<TextView>(R.id.avarageRating).text =
            storeDetailsResponse.data.avarage_rating + " " + helperMethods.ratingContent(
                storeDetailsResponse.data.avarage_rating
            )
        // For 12 reviews this builds "( 12 ) " followed by the reviews string.
        requireView().findViewById<TextView>(R.id.ratingCount).text =
            "( " + storeDetailsResponse.data.reviews_count + " ) " + getString(
                R.string.reviews
            )
        requireView().findViewById<TextView>(R.id.deliveryTime).text =
            storeDetailsResponse.data.distance
        requireView().findViewById<TextView>(R.id.deliveryLabel).text =
            getString(R.string.delivery) + " ( " + storeDetailsResponse.data.distance + " )"
        // With no main categories, no subcategory request is sent and the subcategory list is left
        // unchanged.
        if (!storeDetailsResponse.data.main_categories.isEmpty()) {
            mainCategoryId = storeDetailsResponse.data.main_categories[0].id
            storeSubcategoryApi()
        }
        // The main category list, the favourite icon and the spinners are all built from the
        // freshly loaded store. clearAllFilter here is the first place the spinners get adapters.
        initializeMainCategoryRecyclerview()
        setFavoriteStatus()
        clearAllFilter()
    }

    private fun setFilter() {

        // The placeholder at index 0 shifts every category by one: spinner position p maps to
        // main_categories[p - 1]. For example, with categories [A, B], position 2 selects B.
        val list = ArrayList<String>()
        list.add(getString(R.string.main_category))
        for (mainCategory in storeDetailsResponse.data.main_categories) {
            list.add(mainCategory.name)
        }
        // Creating adapter for spinner
        val dataAdapter =
            ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, list)
        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // attaching data adapter to spinner
        requireView().findViewById<Spinner>(R.id.mainCategorySpinner).adapter = dataAdapter
        // Each main category selection rebuilds the sub category spinner, so its entries always
        // belong to the main category currently selected. This keeps the indices used in
        // filterProductsApi aligned.
        requireView().findViewById<Spinner>(R.id.mainCategorySpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val list = ArrayList<String>()
                    list.add(getString(R.string.sub_category))
                    // Position 0 is the placeholder, so the sub category spinner then holds only
                    // its own placeholder.
                    if (position!=0) {
                        for (subCategory in storeDetailsResponse.data.main_categories[position-1].sub_categories) {
                            list.add(subCategory.name)
                        }
                    }
                    // Creating adapter for spinner
                    val dataAdapter =
                        ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, list)
                    // Drop down layout style
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    // attaching data adapter to spinner
                    requireView().findViewById<Spinner>(R.id.subCategorySpinner).adapter = dataAdapter
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }

    }
    /**
     * Reads fav_status, which addToFavoriteApi updates in place, so calling this again after a
     * toggle shows the new state.
     */
    private fun setFavoriteStatus() {
        if (storeDetailsResponse.data.fav_status)
            requireView().findViewById<ImageView>(R.id.favoriteIcon).setImageResource(R.drawable.ic_round_red_heart)
        else
            requireView().findViewById<ImageView>(R.id.favoriteIcon).setImageResource(R.drawable.ic_round_heart)
    }
    /**
     * Shares productsSubCategoryRecycler with the filter list. Each call clears old child views
     * and installs a new layout manager and adapter.
     */
    private fun initializeProductsSubCategoryRecyclerview() {
        requireView().findViewById<RecyclerView>(R.id.productsSubCategoryRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.productsSubCategoryRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.productsSubCategoryRecycler).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.productsSubCategoryRecycler).adapter =
            ProductSubCategoryAdapter(requireContext(),this,subCategoriesArrayList)
    }
    /**
     * Puts the filter results into the same recycler the subcategories use, replacing the adapter
     * shown there.
     */
    private fun initializeProductsFilterRecyclerview() {
        requireView().findViewById<RecyclerView>(R.id.productsSubCategoryRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.productsSubCategoryRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.productsSubCategoryRecycler).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.productsSubCategoryRecycler).adapter =
            ProductsFilterAdapter(requireContext(),this,productFilterArrayList)
    }

    /**
     * Horizontal list of the store's main categories. The adapter receives this fragment along
     * with the list.
     */
    private fun initializeMainCategoryRecyclerview() {
        requireView().findViewById<RecyclerView>(R.id.productsMainCategoryRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.productsMainCategoryRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.productsMainCategoryRecycler).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.productsMainCategoryRecycler).adapter =
            ProductMainCategoryAdapter(requireContext(),this,storeDetailsResponse.data.main_categories)
    }
    //shop Details Api
    fun shopDetailsApi() {
        val headers: MutableMap<String, String?> = LinkedHashMap()
        headers.put("Authorization", "Bearer " + preferencesHelper.getToken())
        headers.put("Accept-Language", preferencesHelper.getAppLang())
        headers.put("Accept", "application/json")
        val parameters: MutableMap<String, String?> = LinkedHashMap()
        /*
         * api url and parameters log
         * */
        Log.d("store", APIURL.store() + "/" + storeId + " " + parameters)
        /*
         * show loader
         * */
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        /*
         * api call with AndroidNetworking
         * */
        AndroidNetworking.get(APIURL.store() + "/" + storeId)
            .addHeaders(headers)
            .addQueryParameter(parameters)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    /*
                    * dismiss Loader..........
                    * */helperMethods.dismissProgressDialog()
                    // The fragment's view can be destroyed before the callback arrives, and
                    // requireView would then throw. The loader is dismissed first, so it never
                    // stays on screen.
                    if (view == null) return
                    Log.d("store", response.toString())
                    // Gson maps the whole response onto StoreDetailsResponse. Fields missing from
                    // the JSON are left at whatever value Gson gives them.
                    storeDetailsResponse = Gson().fromJson(
                        response.toString(),
                        StoreDetailsResponse::class.java
                    )
                    setStoreDetails()
                }

                override fun onError(anError: ANError) {
                    /*
                    * dismiss Loader..........
                    * */
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("store", anError.errorBody.toString())
                    /*
                     * convert error to generalResponse using gson
                     * */
                    // The error body is expected to be JSON shaped like GeneralResponse.
                    // status_code and message from it drive the session check below.
                    val generalResponse: GeneralResponse = helperMethods.errorResponse(anError)
                    /*
                     * check session alert message
                     * */
                    val sessionAlert: Boolean =
                       helperMethods.checkTokenValidation(generalResponse.status_code,generalResponse.message)
                    // When checkTokenValidation reports a session problem, the activity is closed;
                    // otherwise the server's message is shown in an alert.
                    if (sessionAlert) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                    }
                }
            })
    }
    //store Subcategory Api
    fun storeSubcategoryApi() {
        val headers: MutableMap<String, String?> = LinkedHashMap()
        headers.put("Authorization", "Bearer " + preferencesHelper.getToken())
        headers.put("Accept-Language", preferencesHelper.getAppLang())
        headers.put("Accept", "application/json")
        val parameters: MutableMap<String, String?> = LinkedHashMap()
        /*
         * api url and parameters log
         * */
        Log.d("storeSubcategory", APIURL.storeSubcategory() + "/" + mainCategoryId + " " + parameters)
        /*
         * show loader
         * */
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        /*
         * api call with AndroidNetworking
         * */
        AndroidNetworking.get(APIURL.storeSubcategory() + "/" + mainCategoryId)
            .addHeaders(headers)
            .addQueryParameter(parameters)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    /*
                    * dismiss Loader..........
                    * */helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("storeSubcategory", response.toString())
                    val productListResponse: ProductListResponse = Gson().fromJson(
                        response.toString(),
                        ProductListResponse::class.java
                    )
                    // The parsed list object replaces the field, and the recycler is rebuilt with
                    // a new adapter on the new list.
                    subCategoriesArrayList=productListResponse.data.sub_categories
                    initializeProductsSubCategoryRecyclerview()
                }

                override fun onError(anError: ANError) {
                    /*
                    * dismiss Loader..........
                    * */
                    helperMethods.dismissProgressDialog()
                    // The same guard as in the store request: the view may already be gone when
                    // the callback runs.
                    if (view == null) return
                    Log.d("storeSubcategory", anError.errorBody.toString())
                    /*
                     * convert error to generalResponse using gson
                     * */
                    val generalResponse: GeneralResponse = helperMethods.errorResponse(anError)
                    /*
                     * check session alert message
                     * */
                    val sessionAlert: Boolean =
                        helperMethods.checkTokenValidation(generalResponse.status_code,generalResponse.message)
                    // Follows the same session check used by every other request on this screen.
                    if (sessionAlert) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                    }
                }
            })
    }
    //filter Products Api
    fun filterProductsApi() {
        val headers: MutableMap<String, String?> = LinkedHashMap()
        headers.put("Authorization", "Bearer " + preferencesHelper.getToken())
        headers.put("Accept-Language", preferencesHelper.getAppLang())
        headers.put("Accept", "application/json")
        val parameters: MutableMap<String, String?> = LinkedHashMap()
        // The default stays rating_high_to_low when no button is checked, which is the state
        // clearAllFilter leaves. The checks below pick the single checked button.
        var sortingValue = "rating_high_to_low"
        if (requireView().findViewById<RadioButton>(R.id.priceLowToHigh).isChecked) {
            sortingValue = "price_low_to_high"
        } else if (requireView().findViewById<RadioButton>(R.id.priceHighToLow).isChecked) {
            sortingValue = "price_high_to_low"
        } else if (requireView().findViewById<RadioButton>(R.id.ratingLowToHigh).isChecked) {
            sortingValue = "rating_low_to_high"
        } else if (requireView().findViewById<RadioButton>(R.id.ratingHighToLow).isChecked) {
            sortingValue = "rating_high_to_low"
        }
        /*
        * parameters
        * */
        parameters["store_id"] = storeId
        // Both lookups subtract one for the placeholder. For example, main position 1 and sub
        // position 2 select main_categories[0].sub_categories[1]. filterValidation has already
        // rejected position 0 for both spinners.
        parameters["main_category_id"] = storeDetailsResponse.data.main_categories[requireView().findViewById<Spinner>(R.id.mainCategorySpinner).selectedItemPosition-1].id
        parameters["sub_category_id"] = storeDetailsResponse.data.main_categories[requireView().findViewById<Spinner>(R.id.mainCategorySpinner).selectedItemPosition-1].sub_categories[requireView().findViewById<Spinner>(R.id.subCategorySpinner).selectedItemPosition-1].id
        parameters["sort"] = sortingValue
        /*
         * api url and parameters log
         * */
        Log.d("filterProducts", APIURL.filterProducts() + parameters)
        /*
         * show loader
         * */
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        /*
         * api call with AndroidNetworking
         * */
        AndroidNetworking.post(APIURL.filterProducts())
            .addHeaders(headers)
            .addQueryParameter(parameters)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    /*
                    * dismiss Loader..........
                    * */helperMethods.dismissProgressDialog()
                    // The guard stops the results from being applied to a destroyed view.
                    if (view == null) return
                    Log.d("filterProducts", response.toString())
                    val filterProductListResponse: FilterProductListResponse =
                        Gson().fromJson(
                            response.toString(),
                            FilterProductListResponse::class.java
                        )
                    // Rebuilds the main category list with a new adapter and shows the filter
                    // results in the shared recycler in place of the subcategories.
                    productFilterArrayList=filterProductListResponse.data
                    // Cleared because the product list no longer belongs to a single main
                    // category.
                    mainCategoryId=""
                    initializeMainCategoryRecyclerview()
                    initializeProductsFilterRecyclerview()
                }

                override fun onError(anError: ANError) {
                    /*
                    * dismiss Loader..........
                    * */
                    helperMethods.dismissProgressDialog()
                    // Same early return as the success path when the view is gone.
                    if (view == null) return
                    Log.d("filterProducts", anError.errorBody.toString())
                    /*
                     * convert error to generalResponse using gson
                     * */
                    val generalResponse: GeneralResponse = helperMethods.errorResponse(anError)
                    /*
                     * check session alert message
                     * */
                    val sessionAlert: Boolean =
                        helperMethods.checkTokenValidation(generalResponse.status_code,generalResponse.message)
                    // A session failure ends the activity; any other error shows the server's
                    // message in an alert.
                    if (sessionAlert) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                    }
                }
            })
    }
    //add To Favorite Api
    fun addToFavoriteApi() {
        val headers: MutableMap<String, String?> = LinkedHashMap()
        headers.put("Authorization", "Bearer " + preferencesHelper.getToken())
        headers.put("Accept-Language", preferencesHelper.getAppLang())
        headers.put("Accept", "application/json")
        val parameters: MutableMap<String, String?> = LinkedHashMap()
        /*
         * api url and parameters log
         * */
        Log.d("addToFavorite", APIURL.addToFavorite() + "/" + storeId + " " + parameters)
        /*
         * show loader
         * */
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        /*
         * api call with AndroidNetworking
         * */
        AndroidNetworking.get(APIURL.addToFavorite() + "/" + storeId)
            .addHeaders(headers)
            .addQueryParameter(parameters)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    /*
                    * dismiss Loader..........
                    * */helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("addToFavorite", response.toString())
                    val favoriteResponse: FavoriteResponse = Gson().fromJson(
                        response.toString(),
                        FavoriteResponse::class.java
                    )
                    helperMethods.showToastMessage(favoriteResponse.message)
                    // Writes the new status into the cached store data, so setFavoriteStatus and
                    // any later redraw agree with the server.
                    storeDetailsResponse.data.fav_status = favoriteResponse.data.status
                    setFavoriteStatus()
                }

                override fun onError(anError: ANError) {
                    /*
                    * dismiss Loader..........
                    * */
                    helperMethods.dismissProgressDialog()
                    // Skips the rest of the error handling when the view has already gone.
                    if (view == null) return
                    Log.d("addToFavorite", anError.errorBody.toString())
                    /*
                     * convert error to generalResponse using gson
                     * */
                    val generalResponse: GeneralResponse = helperMethods.errorResponse(anError)
                    /*
                     * check session alert message
                     * */
                    val sessionAlert: Boolean =
                        helperMethods.checkTokenValidation(generalResponse.status_code,generalResponse.message)
                    // The same session check and alert as the other requests.
                    if (sessionAlert) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                    }
                }
            })
    }
    //cart Details Api
    private fun cartDetailsApi() {
        val headers: MutableMap<String, String?> = LinkedHashMap()
        headers.put("Authorization", "Bearer " + preferencesHelper.getToken())
        headers.put("Accept-Language", preferencesHelper.getAppLang())
        headers.put("Accept", "application/json")
        val parameters: MutableMap<String, String?> = LinkedHashMap()
        /*
         * api url and parameters log
         * */
        Log.d("cart", APIURL.cart() + parameters)
        /*
         * show loader
         * */
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        /*
         * api call with AndroidNetworking
         * */
        AndroidNetworking.get(APIURL.cart())
            .addHeaders(headers)
            .addQueryParameter(parameters)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    /*
                    * dismiss Loader..........
                    * */
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("cart", response.toString())
                    // Stored in GlobalData, so the next time this fragment is set up it reads the
                    // cart from there instead of sending another request.
                    GlobalData.cartDetailsResponse = Gson().fromJson<CartDetailsResponse>(
                        response.toString(),
                        CartDetailsResponse::class.java
                    )
                    requireView().findViewById<TextView>(R.id.cartCount).text =
                        GlobalData.cartDetailsResponse.data.items.size.toString()
                    requireView().findViewById<TextView>(R.id.cartTotalCount).text =
                        GlobalData.cartDetailsResponse.data.cart_total + " " + getString(R.string.aed)
                    // hostCartCount belongs to the activity's layout, not this fragment's, so it
                    // is looked up through requireActivity.
                    requireActivity().findViewById<TextView>(R.id.hostCartCount).text =
                        GlobalData.cartDetailsResponse.data.items.size.toString()
                }

                override fun onError(anError: ANError) {
                    /*
                    * dismiss Loader..........
                    * */
                    helperMethods.dismissProgressDialog()
                    // Returns before any view lookups when the fragment's view no longer exists.
                    if (view == null) return
                    Log.d("cart", anError.errorBody.toString())
                    /*
                     * convert error to generalResponse using gson
                     * */
                    val generalResponse: GeneralResponse = helperMethods.errorResponse(anError)
                    /*
                     * check session alert message
                     * */
                    val sessionAlert: Boolean =
                        helperMethods.checkTokenValidation(
                            generalResponse.status_code,
                            generalResponse.message
                        )
                    // The early return after finish skips the zero values below.
                    if (sessionAlert) {
                        requireActivity().finish()
                        return
                    }
                    // For other errors no alert is shown. The summary is reset to "0" items and
                    // "0.00" followed by the aed string.
                    requireView().findViewById<TextView>(R.id.cartCount).text =
                        "0"
                    requireView().findViewById<TextView>(R.id.cartTotalCount).text =
                        "0.00" + " " + getString(R.string.aed)
                }
            })
    }
}
