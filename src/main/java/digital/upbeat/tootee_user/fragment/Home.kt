/*
 * Runs the home screen of the app. Once its view exists, it sets up helpers and an activity-result
 * launcher, wires the navigation clicks, and then either redraws from a cached reply or fetches
 * the home data. The fetch sends auth and language headers with device identifiers, parses the
 * JSON reply with Gson into homePageResponse and stores the notification count globally. It then
 * hands off to setHomeDetails, which fills three RecyclerViews and may open a shop. A successful
 * return from the location screen triggers a fresh fetch.
 */
package digital.upbeat.tootee_user.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.activity.ShareLocation
import digital.upbeat.tootee_user.adapter.HomeCategoryAdapter
import digital.upbeat.tootee_user.adapter.HomeShopsAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.ParentCategories.Category
import digital.upbeat.tootee_user.model_classes.ParentCategories.HomePageResponse
import digital.upbeat.tootee_user.model_classes.ParentSubCategory.CurrentLocation
import digital.upbeat.tootee_user.utils.alertActionClickListner
import org.json.JSONObject

class Home : Fragment() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * Replaced wholesale by setHomeDetails with the category list from the latest reply, and that
     * same list is handed to HomeCategoryAdapter.
     */
    var parentCategoryArrayList: ArrayList<Category> = ArrayList()
    /**
     * Outlives the view: when this fragment comes back from the back stack, its view is rebuilt
     * but this field keeps its value. checkInternetForApi then redraws from it instead of calling
     * the server again.
     */
    lateinit var homePageResponse: HomePageResponse
    lateinit var launchActivity: ActivityResultLauncher<Intent>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first, because clickEvents uses launchActivity and checkInternetForApi uses
        // helperMethods, both lateinit fields set there.
        initializeUtilities()
        clickEvents()
        checkInternetForApi()
    }

    override fun onStart() {
        super.onStart()
        // Runs every time the fragment becomes visible, so the badge shows whatever GlobalData
        // holds. Before the first reply arrives, that is the value left from earlier.
        setNotificationCount()
    }

    private fun initializeUtilities(){
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())

        // Any result other than RESULT_OK from the launched screen leaves the current data on
        // screen untouched.
        launchActivity = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                callParentCategoriesApi()
            }
        }
    }

    private fun checkInternetForApi(){
        if(helperMethods.isConnectingToInternet()){
            // Cached path: a reply already parsed earlier is redrawn without a network call or
            // progress dialog.
            if(this::homePageResponse.isInitialized){
                setHomeDetails()
            }else {
                callParentCategoriesApi()
            }
        }else{
            // OK re-runs this whole check, so the dialog keeps coming back while there is no
            // connection. Cancel closes the host activity rather than just this fragment.
            helperMethods.showAlertDialog(requireContext(), object : alertActionClickListner {
                override fun onActionOk() {
                    checkInternetForApi()
                }
                override fun onActionCancel() {
                    requireActivity().finish()
                }
            },getString(R.string.alert),getString(R.string.please_check_your_internet_connection_and_try_again),false,
                getString(R.string.ok),getString(R.string.cancel))
        }
    }

    private fun clickEvents(){
        requireView().findViewById<RelativeLayout>(R.id.notificationLayout).setOnClickListener {
            // Replaces the shared frameContainer and adds to the back stack, so Back returns here.
            // That return rebuilds the view and goes through the cached path.
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, Notifications())
                .addToBackStack("Notifications")
                .commit()
        }
        requireView().findViewById<ImageView>(R.id.searchIcon).setOnClickListener {
            val searchFragment = Search()
            val args = Bundle()
            args.putString("adminMainCategoryId", "")
            searchFragment.arguments = args
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, searchFragment)
                .addToBackStack("Search")
                .commit()
        }
        requireView().findViewById<LinearLayout>(R.id.updateMyLocation).setOnClickListener {
            val intent = Intent(requireContext(), ShareLocation::class.java)
            // The location screen's result comes back through launchActivity, which refetches the
            // home data on OK.
            intent.putExtra("viaFrom","Home")
            launchActivity.launch(intent)
        }
        requireView().findViewById<TextView>(R.id.viewAllRecommended).setOnClickListener {
            val allShopsFragment = AllShops()
            val args = Bundle()
            // Both view-all links open the same AllShops fragment and differ only in this viaFrom
            // value.
            args.putString("viaFrom", "recommendedStores")
            allShopsFragment.arguments = args
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, allShopsFragment)
                .addToBackStack("AllShops")
                .commit()
        }
        requireView().findViewById<TextView>(R.id.viewAllBestSelling).setOnClickListener {
            val allShopsFragment = AllShops()
            val args = Bundle()
            args.putString("viaFrom", "bestSellingStores")
            allShopsFragment.arguments = args
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, allShopsFragment)
                .addToBackStack("AllShops")
                .commit()
        }
    }

    fun setNotificationCount(){
        // Copies the global string as is, with no parsing or formatting.
        requireView().findViewById<TextView>(R.id.notificationCount).text = GlobalData.notificationCount
    }

    fun setHomeDetails(){
        parentCategoryArrayList = homePageResponse.data.categories
        // Nullable in the model. When it is null, the address label keeps whatever text it had
        // before.
        val currentLocation: CurrentLocation? = homePageResponse.data.current_location
        if(currentLocation!=null){
            requireView().findViewById<TextView>(R.id.currentLocation).text = currentLocation.address
        }
        setNotificationCount()
        initializeRecyclerview()
        //Open ShopDetails
        if(GlobalData.storeId.length>0){
            val shopDetailsFragment = ShopDetails()
            val args = Bundle()
            args.putString("storeId", GlobalData.storeId)
            shopDetailsFragment.arguments = args
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, shopDetailsFragment)
                .addToBackStack("ShopDetails")
                .commit()
        }
    }

    private fun initializeRecyclerview(){
        // Each list is set up the same way: fixed size, old child views removed, then a new layout
        // manager and adapter, so a redraw fully replaces what was shown.
        requireView().findViewById<RecyclerView>(R.id.homeCategoryRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.homeCategoryRecycler).removeAllViews()
        // Two-column grid for categories, while the two store lists below scroll horizontally.
        requireView().findViewById<RecyclerView>(R.id.homeCategoryRecycler).layoutManager = GridLayoutManager(requireContext(),2)
        requireView().findViewById<RecyclerView>(R.id.homeCategoryRecycler).adapter = HomeCategoryAdapter(requireContext(),this@Home, parentCategoryArrayList)

        requireView().findViewById<RecyclerView>(R.id.recommendedStoreRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recommendedStoreRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.recommendedStoreRecycler).layoutManager = LinearLayoutManager(requireContext(),LinearLayoutManager.HORIZONTAL,false)
        // Adapters receive this fragment as well as the context.
        requireView().findViewById<RecyclerView>(R.id.recommendedStoreRecycler).adapter = HomeShopsAdapter(requireContext(),this@Home, homePageResponse.data.recommended)

        requireView().findViewById<RecyclerView>(R.id.bestSellingRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.bestSellingRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.bestSellingRecycler).layoutManager = LinearLayoutManager(requireContext(),LinearLayoutManager.HORIZONTAL,false)
        requireView().findViewById<RecyclerView>(R.id.bestSellingRecycler).adapter = HomeShopsAdapter(requireContext(),this@Home, homePageResponse.data.bestselling)

        // A section whose list is empty is hidden entirely (GONE, so it takes no space). Otherwise
        // it is shown again, which undoes a hide left from an earlier reply.
        if(homePageResponse.data.recommended.isEmpty()){
            requireView().findViewById<LinearLayout>(R.id.recommendedLayout).visibility = View.GONE
        }else{
            requireView().findViewById<LinearLayout>(R.id.recommendedLayout).visibility = View.VISIBLE
        }
        if(homePageResponse.data.bestselling.isEmpty()){
            requireView().findViewById<LinearLayout>(R.id.bestSellingLayout).visibility = View.GONE
        }else{
            requireView().findViewById<LinearLayout>(R.id.bestSellingLayout).visibility = View.VISIBLE
        }
    }

    private fun callParentCategoriesApi(){
        // The token and language come from stored preferences on every call, so a changed language
        // or token is used on the next fetch.
        var headers = mutableMapOf<String, String>()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        var params = mutableMapOf<String, String>()
        // GlobalData.fcmToken is sent as the query parameter device_token.
        params["device_token"] = GlobalData.fcmToken
        // ANDROID_ID is read from secure settings and sent as device_id along with the token.
        var android_id: String = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID)
        params["device_id"] = android_id

        Log.d("parentCategories", APIURL.parentCategories() + " " + params)
        // The dialog is dismissed at the start of both callbacks, before the view check, so it
        // never stays up after the request ends.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.parentCategories())
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // The reply can arrive after the user has left this screen. Without a view,
                    // requireView in setHomeDetails would throw. In that case the reply is
                    // discarded, so the next view creation fetches again.
                    if (view == null) return
                    Log.d("parentCategories", response.toString())
                    // Gson fills the model from the raw JSON. The later reads of data, categories,
                    // recommended and bestselling assume those keys are present.
                    homePageResponse = Gson().fromJson(response.toString(), HomePageResponse::class.java)
                    // Only a fresh reply sets the count; setNotificationCount in setHomeDetails reads it.
                    GlobalData.notificationCount = homePageResponse.data.noticount
                    setHomeDetails()
                }
                override fun onError(error: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("parentCategories", error.errorBody.toString())
                    val errorResponse =
                        helperMethods.errorResponse(error)
                    // When the helper reports the status code and message as a token problem, the
                    // host activity is finished, and no alert is shown.
                    if(helperMethods.checkTokenValidation(errorResponse.status_code, errorResponse.message)){
                        requireActivity().finish();
                        return
                    }
                    // Any other failure shows the server's message in an alert and leaves the
                    // previous screen content as it was.
                    helperMethods.AlertPopup(getString(R.string.alert), errorResponse.message)
                }
            })
    }
}
