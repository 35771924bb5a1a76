/*
 * Shows the stores of one parent category, with a slider, a horizontal strip of subcategories, and
 * stores in either a list or a two-column grid. On view creation it reads the category id and name
 * from the arguments and fetches the parent category. That response fills the slides,
 * subcategories and current location, then loads the stores of the first subcategory. A filter
 * panel, shown in place of the shop layout, holds one sort option and three checkbox flags;
 * applying it posts them with the category id and replaces the stores shown. All three requests
 * send the same headers, show and dismiss a progress dialog, finish the activity when token
 * validation fails and otherwise show an alert. A result of RESULT_OK from the location screen
 * repeats the parent category fetch.
 */
package digital.upbeat.tootee_user.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.rd.PageIndicatorView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.activity.ShareLocation
import digital.upbeat.tootee_user.adapter.ParentSubCategoryAdapter
import digital.upbeat.tootee_user.adapter.ShopsAdapter
import digital.upbeat.tootee_user.adapter.ShopsGridAdapter
import digital.upbeat.tootee_user.adapter.ShopsSliderPagerAdapter
import digital.upbeat.tootee_user.carouselHelper.CarouselLayoutManager
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.ParentSubCategory.ParentSubCategoryResponse
import digital.upbeat.tootee_user.model_classes.ParentSubCategory.Slide
import digital.upbeat.tootee_user.model_classes.ParentSubCategory.SubCategory
import digital.upbeat.tootee_user.model_classes.Stores.Data
import digital.upbeat.tootee_user.model_classes.Stores.StoresResponse

import org.json.JSONObject

/**
 * The fetched lists are kept as fields, and each response replaces a whole list and then builds a
 * new adapter around it rather than changing the old one.
 */
class Shops : Fragment() {

    /**
     * Comes from the "parentCategoryId" argument and stays empty when that key is missing; it is
     * used in the parent category path, the search bundle and the filter body's
     * admin_main_category.
     */
    var parentCategoryId="";
    var parentCategoryName="";
    /**
     * The list and grid adapters are built around this same list instance, so both always show the
     * same stores.
     */
    var storesArrayList=ArrayList<Data>();
    var subCategoriesArrayList=ArrayList<SubCategory>();
    var slidesArrayList=ArrayList<Slide>();
    /**
     * Assigned only in the parent category response; setShopListDetails reads it, so calling that
     * method earlier throws UninitializedPropertyAccessException.
     */
    lateinit var parentSubCategoryResponse:ParentSubCategoryResponse;
    lateinit var helperMethods: HelperMethods;
    lateinit var preferencesHelper: PreferencesHelper;
    lateinit var layoutManager: CarouselLayoutManager;
    lateinit var launchActivity:ActivityResultLauncher<Intent>
    /**
     * Set to the first subcategory's id when the parent category loads, and reset to "" after a
     * filter response.
     */
    var parentSubCategoryId="";

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_shops, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initializeUtilities registers launchActivity, which the updateMyLocation click in
        // clickEvents later launches, so it runs first.
        initializeUtilities();
        clickEvents();
        view.apply {
            // The root view must hold focus to get key events; without this the back-key listener
            // below would never fire.
            isFocusableInTouchMode = true
            requestFocus()
            // The second lambda parameter is the key code. Back is consumed only
            // while the filter panel is open, closing it back to the shop list; returning false
            // otherwise lets the activity handle back as usual.
            setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility == View.VISIBLE){
                        requireView().findViewById<LinearLayout>(R.id.shopLayout).visibility=View.VISIBLE;
                        requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility=View.GONE;
                        return@setOnKeyListener true
                    }
                }
                return@setOnKeyListener false
            }
        }
    }

    private fun initializeUtilities() {
        if (arguments != null){
            // The !! cannot fail after the null check, and the "" default covers a missing key.
            parentCategoryId=arguments!!.getString("parentCategoryId","");
            parentCategoryName=arguments!!.getString("parentCategoryName","");
        }
        helperMethods= HelperMethods(requireContext());
        preferencesHelper= PreferencesHelper(requireContext());
        // The request is asynchronous, so the category name below is set before any response
        // arrives.
        parentCategoryApi();
        requireView().findViewById<TextView>(R.id.categoryName).text=parentCategoryName;
        // On RESULT_OK it fetches the parent category again, which refreshes the location text and
        // reselects the first subcategory; other result codes are ignored.
        launchActivity=registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()){
            result->
            if (result.resultCode == Activity.RESULT_OK) {
               parentCategoryApi();
            }
        };
    }

    private fun clickEvents() {
        // Starting state: shop layout shown, filter panel hidden, list recycler shown, and the
        // grid icon showing that a tap switches to the grid.
        requireView().findViewById<LinearLayout>(R.id.shopLayout).visibility=View.VISIBLE;
        requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility=View.GONE;
        requireView().findViewById<ImageView>(R.id.gridListIcon).setImageResource(R.drawable.ic_grid_icon);
        requireView().findViewById<RecyclerView>(R.id.shopsRecycler).visibility=View.VISIBLE;
        requireView().findViewById<RecyclerView>(R.id.shopsGridRecycler).visibility=View.GONE;
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            requireActivity().onBackPressed();
        }
        // Closes the filter panel without sending a request and leaves the selections as they are.
        requireView().findViewById<ImageView>(R.id.navBack1).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.shopLayout).visibility=View.VISIBLE;
            requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility=View.GONE;
        }
        requireView().findViewById<TextView>(R.id.clearAll).setOnClickListener {
          clearFilter();
        }
        // Hides the panel first and then posts the current selections.
        requireView().findViewById<TextView>(R.id.applyFilter).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.shopLayout).visibility=View.VISIBLE;
            requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility=View.GONE;
            filterStoresApi();
        }
        requireView().findViewById<LinearLayout>(R.id.filterLayout).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.shopLayout).visibility=View.GONE;
            requireView().findViewById<LinearLayout>(R.id.filterDesignLayout).visibility=View.VISIBLE;
        }
        requireView().findViewById<LinearLayout>(R.id.searchLayout).setOnClickListener {
          // Opens Search with the category id under "adminMainCategoryId", replacing
          // frameContainer and adding the change to the back stack so back returns here.
          var search=Search();
            var bundle=Bundle();
            bundle.putString("adminMainCategoryId",parentCategoryId);
            search.arguments=bundle;
            requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.sliding_in_left,
                R.anim.sliding_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
                .replace(R.id.frameContainer, search)
                .addToBackStack("Search")
                .commit();
        }
        requireView().findViewById<ImageView>(R.id.gridListIcon).setOnClickListener {
            // The icon always shows the layout a tap would switch to: the list icon while the grid
            // is visible, and the grid icon while the list is visible.
            if (requireView().findViewById<RecyclerView>(R.id.shopsRecycler).visibility==View.VISIBLE){
                requireView().findViewById<ImageView>(R.id.gridListIcon).setImageResource(R.drawable.ic_list_icon);
                requireView().findViewById<RecyclerView>(R.id.shopsRecycler).visibility=View.GONE;
                requireView().findViewById<RecyclerView>(R.id.shopsGridRecycler).visibility=View.VISIBLE;
            }
            else{
                requireView().findViewById<ImageView>(R.id.gridListIcon).setImageResource(R.drawable.ic_grid_icon);
                requireView().findViewById<RecyclerView>(R.id.shopsRecycler).visibility=View.VISIBLE;
                requireView().findViewById<RecyclerView>(R.id.shopsGridRecycler).visibility=View.GONE;
            }
        }
        // When one of the four sort buttons becomes checked, its listener unchecks the other
        // three, so at most one sort option is on. Unchecking fires those listeners with false,
        // and they do nothing then, so the listeners cannot loop.
        requireView().findViewById<RadioButton>(R.id.aToZRatio).setOnCheckedChangeListener { _, b ->
           if (true==b){
               requireView().findViewById<RadioButton>(R.id.fastestDeliveryRatio).isChecked=false;
               requireView().findViewById<RadioButton>(R.id.minOrderAmountRatio).isChecked=false;
               requireView().findViewById<RadioButton>(R.id.ratingRatio).isChecked=false;
           }
        }
        requireView().findViewById<RadioButton>(R.id.fastestDeliveryRatio).setOnCheckedChangeListener { _, b ->
            if (true==b){
                requireView().findViewById<RadioButton>(R.id.aToZRatio).isChecked=false;
                requireView().findViewById<RadioButton>(R.id.minOrderAmountRatio).isChecked=false;
                requireView().findViewById<RadioButton>(R.id.ratingRatio).isChecked=false;
            }
        }
        requireView().findViewById<RadioButton>(R.id.minOrderAmountRatio).setOnCheckedChangeListener { _, b ->
            if (true==b){
                requireView().findViewById<RadioButton>(R.id.aToZRatio).isChecked=false;
                requireView().findViewById<RadioButton>(R.id.fastestDeliveryRatio).isChecked=false;
                requireView().findViewById<RadioButton>(R.id.ratingRatio).isChecked=false;
            }
        }
        requireView().findViewById<RadioButton>(R.id.ratingRatio).setOnCheckedChangeListener { _, b ->
            if (true==b){
                requireView().findViewById<RadioButton>(R.id.aToZRatio).isChecked=false;
                requireView().findViewById<RadioButton>(R.id.fastestDeliveryRatio).isChecked=false;
                requireView().findViewById<RadioButton>(R.id.minOrderAmountRatio).isChecked=false;
            }
        }
        requireView().findViewById<LinearLayout>(R.id.updateMyLocation).setOnClickListener {
            // Sends "Shops" as viaFrom; launching through launchActivity returns the result to the
            // callback set up in initializeUtilities.
            val intent= Intent(requireContext(),ShareLocation::class.java);
            intent.putExtra("viaFrom","Shops");
            launchActivity.launch(intent);
        }
    }


    /**
     * Only resets the controls; the stores already shown stay until the filter is applied.
     */
    private fun clearFilter() {
        requireView().findViewById<RadioButton>(R.id.aToZRatio).isChecked=false;
        requireView().findViewById<RadioButton>(R.id.fastestDeliveryRatio).isChecked=false;
        requireView().findViewById<RadioButton>(R.id.minOrderAmountRatio).isChecked=false;
        requireView().findViewById<RadioButton>(R.id.ratingRatio).isChecked=false;
        requireView().findViewById<CheckBox>(R.id.offerAndDiscountCheck).isChecked=false;
        requireView().findViewById<CheckBox>(R.id.onlinePaymentCheck).isChecked=false;
        requireView().findViewById<CheckBox>(R.id.newestStoresCheck).isChecked=false;
    }

    /**
     * Stores requests start only when there is at least one subcategory; with none, the store
     * recyclers keep their previous adapters, or have none on first load.
     */
    fun setShopListDetails(){
        slidesArrayList=parentSubCategoryResponse.data.slides;
        subCategoriesArrayList=parentSubCategoryResponse.data.sub_categories;
        // The location text is left unchanged when current_location is null.
        parentSubCategoryResponse.data.current_location?.let {
            requireView().findViewById<TextView>(R.id.currentLocation).text=it.address;
        }
        if (!subCategoriesArrayList.isEmpty()){
            // The first subcategory is preselected, and its stores load as soon as the parent
            // category arrives.
            parentSubCategoryId=subCategoriesArrayList[0].id;
            subCategoryStoresApi();
        }
        // The stores request is asynchronous, so the slider and strip are built before its
        // response fills the store recyclers.
        initializeSlider();
        initializeSubCategory();
    }

    /**
     * Called after every stores response, so both recyclers get fresh adapters over the new
     * storesArrayList.
     */
    private fun initializeRecyclerview() {
        requireView().findViewById<RecyclerView>(R.id.shopsRecycler).setHasFixedSize(true);
        // Clears the old child views before the new layout manager and adapter are set.
        requireView().findViewById<RecyclerView>(R.id.shopsRecycler).removeAllViews();
        requireView().findViewById<RecyclerView>(R.id.shopsRecycler).layoutManager=LinearLayoutManager(requireContext());
        requireView().findViewById<RecyclerView>(R.id.shopsRecycler).adapter=ShopsAdapter(requireContext(),this,storesArrayList);

        requireView().findViewById<RecyclerView>(R.id.shopsGridRecycler).setHasFixedSize(true);
        requireView().findViewById<RecyclerView>(R.id.shopsGridRecycler).removeAllViews();
        requireView().findViewById<RecyclerView>(R.id.shopsGridRecycler).layoutManager=GridLayoutManager(requireContext(),2);
        // The grid uses two columns; the adapter gets the fragment, null and the same store list
        // as the list adapter.
        requireView().findViewById<RecyclerView>(R.id.shopsGridRecycler).adapter=ShopsGridAdapter(requireContext(),this,null,storesArrayList);
    }

    private fun initializeSlider(){
        requireView().findViewById<ViewPager>(R.id.shopSlider).adapter=ShopsSliderPagerAdapter(requireContext(),this,slidesArrayList);
        // The indicator is bound after the pager has its adapter, so it follows the current set of
        // slides.
        requireView().findViewById<PageIndicatorView>(R.id.pageIndicatorView).setViewPager(requireView().findViewById<ViewPager>(R.id.shopSlider));
    }
    
    private fun initializeSubCategory() {
        requireView().findViewById<RecyclerView>(R.id.subCategoryRecycler).setHasFixedSize(true);
        requireView().findViewById<RecyclerView>(R.id.subCategoryRecycler).removeAllViews();
        requireView().findViewById<RecyclerView>(R.id.subCategoryRecycler).layoutManager=LinearLayoutManager(requireContext(),RecyclerView.HORIZONTAL,false);
        // Built again after a filter response, when parentSubCategoryId has just been cleared.
        requireView().findViewById<RecyclerView>(R.id.subCategoryRecycler).adapter=ParentSubCategoryAdapter(requireContext(),this,subCategoriesArrayList);
    }

    private fun parentCategoryApi() {
       val headers= mutableMapOf<String,String?>();
        // The bearer token and language come from preferences on every call, so a changed token or
        // language applies to the next request.
        headers["Authorization"]="Bearer ${preferencesHelper.getToken()}"
        headers["Accept-Language"]=preferencesHelper.getAppLang()
        headers["Accept"]="application/json";
        val queryParameters= mutableMapOf<String,String>();
        // The device's ANDROID_ID is sent as the device_id query parameter.
        queryParameters["device_id"]= Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID);
        Log.d("parentCategory", APIURL.parentCategory()+"/"+parentCategoryId+" "+queryParameters);
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        // The category id is appended as a path segment, so an id of "12" requests
        // APIURL.parentCategory() + "/12".
        AndroidNetworking.get(APIURL.parentCategory()+"/"+parentCategoryId)
            .addHeaders(headers)
            .addQueryParameter(queryParameters)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog();
                    // The dialog is dismissed before this check so it never stays up. The check
                    // returns early when the fragment has no view, because setShopListDetails and
                    // requireView would otherwise throw IllegalStateException.
                    if (view == null) return
                    Log.d("parentCategory", response.toString());
                    // Gson maps the response text onto ParentSubCategoryResponse, and
                    // setShopListDetails then reads the result.
                    parentSubCategoryResponse= Gson().fromJson(response.toString(), ParentSubCategoryResponse::class.java)
                    setShopListDetails();
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog();
                    if (view == null) return
                    Log.d("parentCategory", anError.errorBody.toString());
                    var generalResponse= helperMethods.errorResponse(anError)
                    // When checkTokenValidation returns true, the activity is finished and no
                    // alert is shown; otherwise the error message is shown in an alert.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code,generalResponse.message)){
                        requireActivity().finish();
                        return
                    }
                    else{
                        helperMethods.AlertPopup(getString(R.string.alert),generalResponse.message);
                    }
                }
            })
    }

      /**
       * Unlike the other requests this method is public; it loads stores for whatever
       * parentSubCategoryId holds at call time, and with "" the path ends in a bare "/".
       */
      fun subCategoryStoresApi() {
        val headers= mutableMapOf<String,String?>();
        headers["Authorization"]="Bearer ${preferencesHelper.getToken()}";
        headers["Accept-Language"]=preferencesHelper.getAppLang();
        headers["Accept"]="application/json";
        val  queryParameters= mutableMapOf<String,String>();
       queryParameters["device_id"]= Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID);
          Log.d("subcategoryStores", APIURL.subcategoryStores() +"/"+ parentSubCategoryId +" "+queryParameters);
          helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.subcategoryStores() + "/" + parentSubCategoryId)
            .addHeaders(headers)
            .addQueryParameter(queryParameters)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener{
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog();
                    if (view == null) return
                    Log.d("subcategoryStores", response.toString());
                    val stores= Gson().fromJson(response.toString(), StoresResponse::class.java)
                    // The whole store list is replaced, then both recyclers are rebuilt around it.
                    storesArrayList=stores.data;
                    initializeRecyclerview();
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog();
                    if (view == null) return
                    Log.d("subcategoryStores", anError.errorBody.toString());
                    // Same error handling as parentCategoryApi: a failed token check finishes the
                    // activity, and any other error shows the message in an alert.
                    var generalResponse= helperMethods.errorResponse(anError)
                    if (helperMethods.checkTokenValidation(generalResponse.status_code,generalResponse.message)){
                        requireActivity().finish();
                        return
                    }
                    else{
                        helperMethods.AlertPopup(getString(R.string.alert),generalResponse.message);
                    }
                }
            })
    }

    /**
     * Posts the filter selections as form body parameters. Unlike the two GET requests, it sends
     * no device_id.
     */
    private fun filterStoresApi() {
        val headers= mutableMapOf<String,String?>();
        headers["Authorization"]="Bearer ${preferencesHelper.getToken()}";
        headers["Accept-Language"]=preferencesHelper.getAppLang();
        headers["Accept"]="application/json";

        val body= mutableMapOf<String,String?>();
        // This empty value is overwritten on the next line.
        body["sort_by"]=""
        // Each later step looks at its button only while sort_by is still "", so the first checked
        // option in the order a2z, fastest delivery, min order amount, rating wins. For example,
        // with only fastestDeliveryRatio checked, this line gives "", the next gives
        // "fastest_delivery", and the last two keep it.
        body["sort_by"]= if(true==requireView().findViewById<RadioButton>(R.id.aToZRatio).isChecked) "a2z" else ""
        body["sort_by"]=if (body["sort_by"].equals(""))  { if (true==requireView().findViewById<RadioButton>(R.id.fastestDeliveryRatio).isChecked) "fastest_delivery" else "" } else body["sort_by"];
        body["sort_by"]=if (body["sort_by"].equals(""))  { if (true==requireView().findViewById<RadioButton>(R.id.minOrderAmountRatio).isChecked) "min_order_amount" else "" } else body["sort_by"];
        // With no sort option selected the request falls back to "a2z"
        body["sort_by"]=if (body["sort_by"].equals(""))  { if (true==requireView().findViewById<RadioButton>(R.id.ratingRatio).isChecked) "rating" else "a2z" } else body["sort_by"];

        // Each checkbox is sent as "1" when checked and "0" otherwise, so all three flags are
        // always in the body.
        body["offer_and_discounts"]=if (true==requireView().findViewById<CheckBox>(R.id.offerAndDiscountCheck).isChecked) "1" else "0";
        body["online_payment"]=if (true==requireView().findViewById<CheckBox>(R.id.onlinePaymentCheck).isChecked) "1" else "0";
        body["newest_stores"]=if (true==requireView().findViewById<CheckBox>(R.id.newestStoresCheck).isChecked) "1" else "0";
        // Filtering covers the whole parent category rather than a single subcategory.
        body["admin_main_category"]=parentCategoryId;
        Log.d("filterStores",APIURL.filterStores()+body);
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
    AndroidNetworking.post(APIURL.filterStores())
        .addHeaders(headers)
        .addBodyParameter(body)
        .setPriority(Priority.HIGH)
        .build()
        .getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                helperMethods.dismissProgressDialog();
                if (view == null) return
                Log.d("filterStores",response.toString());
                val stores= Gson().fromJson(response.toString(), StoresResponse::class.java)
                storesArrayList=stores.data;
                // Filtered results are not tied to one subcategory, so the selected id is cleared
                // and the strip is rebuilt together with the store recyclers.
                parentSubCategoryId="";
                initializeRecyclerview();
                initializeSubCategory();
            }

            override fun onError(anError: ANError) {
                helperMethods.dismissProgressDialog();
                if (view == null) return
                Log.d("filterStores", anError.errorBody.toString());
                var generalResponse= helperMethods.errorResponse(anError)
                // A failed token check finishes the activity; any other error shows its message in
                // an alert and leaves the current stores in place.
                if (helperMethods.checkTokenValidation(generalResponse.status_code,generalResponse.message)){
                    requireActivity().finish();
                    return
                }
                else{
                    helperMethods.AlertPopup(getString(R.string.alert),generalResponse.message);
                }
            }
        })
    }


}
