/*
 * Shows one product fetched from the server by its id and lets the user pick attribute values and
 * a quantity, see the price and stock state, and then add it to the cart, buy it, favorite it or
 * ask to be notified. onViewCreated reads the id, wires the buttons and starts the details
 * request. The parsed response flows into setProductDetails, which splits the attributes into a
 * color group, single-value specifications and multi-value choices. Each group keeps its current
 * choice in the selectedId of the same Attribute objects that its adapter receives. Every price
 * refresh and request reads those selections together with productQuantity.
 */
package digital.upbeat.tootee_user.fragment

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.activity.SignIn
import digital.upbeat.tootee_user.adapter.AttributeColorAdapter
import digital.upbeat.tootee_user.adapter.AttributeMainAdapter
import digital.upbeat.tootee_user.adapter.ProductSliderPagerAdapter
import digital.upbeat.tootee_user.adapter.SpecificationAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse
import digital.upbeat.tootee_user.model_classes.Favorite.FavoriteResponse
import digital.upbeat.tootee_user.model_classes.ProductDetails.Attribute
import digital.upbeat.tootee_user.model_classes.ProductDetails.Image
import digital.upbeat.tootee_user.model_classes.ProductDetails.ProductDetailsResponse
import digital.upbeat.tootee_user.utils.alertActionClickListner

import kotlinx.android.synthetic.main.fragment_product_details.*

import org.json.JSONObject

/**
 * Needs the host activity to provide a frameContainer for fragment swaps and a hostCartCount
 * TextView. productDetailsResponse is lateinit and is only assigned when the details request
 * succeeds.
 */
class ProductDetails : Fragment() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    lateinit var productDetailsResponse: ProductDetailsResponse

    /**
     * Total for the selected values times productQuantity, before any offer discount; it is
     * rebuilt from zero on each refresh.
     */
    var productPrice: Double = 0.00
    /**
     * Read from the "productId" argument; it stays empty if no argument was given.
     */
    var productId: String = ""
    /**
     * Attributes that have exactly one value. Each one is pre-selected, so its id is always sent
     * with the cart request.
     */
    var specificationArrayList = ArrayList<Attribute>()
    /**
     * Non-color attributes with any count of values other than one. The user picks one value from
     * each.
     */
    var attributeArrayList = ArrayList<Attribute>()

    /**
     * Placeholder with empty fields and no values, so the loops over colorsAttribute.values do
     * nothing until a "color" attribute arrives.
     */
    var colorsAttribute: Attribute =
        Attribute("", "", "", "", arrayListOf())
    /**
     * Starts at 1. The decrement button never takes it below 1, and the increment has no cap here.
     */
    var productQuantity: Int = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product_details, container, false)
    }

    /**
     * The order matters: initializeUtilities must run first, because productDetailsApi reads the
     * lateinit helpers and productId.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
        productDetailsApi()
    }


    /**
     * Builds the lateinit helpers from the fragment's context. It hides the favorite button for
     * guests, since the favorite request needs a login token.
     */
    private fun initializeUtilities() {
        arguments?.let {
            productId = it.getString("productId", "")
        }
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())

        if (preferencesHelper.isUserLogIn()) {
            favoriteIcon.visibility = View.VISIBLE
        } else {
            favoriteIcon.visibility = View.GONE
        }
    }

    /**
     * Sets up the listeners. Cart, buy and notify actions require a login; for guests, a dialog
     * with an OK button opens SignIn.
     */
    private fun clickEvents() {
        navBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Passes the same productId under the same "productId" key to RatingReviews. It goes on
        // the back stack, so Back returns to this product.
        toViewAllReview.setOnClickListener {
            val ratingReviews: RatingReviews = RatingReviews()
            val args = Bundle()
            args.putString("productId", productId)
            ratingReviews.arguments = args
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
                .replace(R.id.frameContainer, ratingReviews).addToBackStack("RatingReviews")
                .commit()
        }

        favoriteIcon.setOnClickListener {
            addToFavoriteApi()
        }


        // Each quantity change recomputes the price and re-runs the stock check. A quantity above
        // stock therefore swaps the cart buttons for notifyMe rather than being refused.
        productQtyIncrement.setOnClickListener {
            productQuantity++
            checkProductPriceWithAttribute()
        }


        productQtyDecrement.setOnClickListener {
            if (productQuantity > 1) {
                productQuantity--
            }
            checkProductPriceWithAttribute()
        }


        // For a logged-in user, the request is sent with redirect "addToCart", so the user stays
        // on this screen after success.
        addToCart.setOnClickListener {
            if (preferencesHelper.isUserLogIn()) {
                favoriteIcon.visibility = View.VISIBLE
                addToCartApi("addToCart")

            } else {
                helperMethods.showAlertDialog(requireContext(), object : alertActionClickListner {
                    override fun onActionOk() {
                        val intent = Intent(context, SignIn::class.java)
                        startActivity(intent)
                    }

                    override fun onActionCancel() {}

                }, getString(R.string.alert),
                    getString(R.string.you_are_not_yet_logged_in_please_log_in_to_use_the_action),
                    false,
                    getString(R.string.ok),
                    getString(R.string.cancel)
                )
            }

        }


        // Same request as addToCart. Any redirect other than "addToCart" opens the Cart fragment
        // once the request succeeds.
        buyNow.setOnClickListener {
            if (preferencesHelper.isUserLogIn()) {
                addToCartApi("buyNow")
            } else {
                helperMethods.showAlertDialog(requireContext(), object : alertActionClickListner {
                    override fun onActionOk() {
                        val intent = Intent(context, SignIn::class.java)
                        startActivity(intent)
                    }

                    override fun onActionCancel() {}

                }, getString(R.string.alert),
                    getString(R.string.you_are_not_yet_logged_in_please_log_in_to_use_the_action),
                    false,
                    getString(R.string.ok),
                    getString(R.string.cancel)
                )
            }
        }

        // Asks the server to notify the user about the selected values whose stock is below
        // productQuantity.
        notifyMe.setOnClickListener {
            if (preferencesHelper.isUserLogIn()) {
                notifyMeApi()
            } else {
                helperMethods.showAlertDialog(requireContext(), object : alertActionClickListner {
                    override fun onActionOk() {
                        val intent = Intent(context, SignIn::class.java)
                        startActivity(intent)
                    }

                    override fun onActionCancel() {}

                }, getString(R.string.alert),
                    getString(R.string.you_are_not_yet_logged_in_please_log_in_to_use_the_action),
                    false,
                    getString(R.string.ok),
                    getString(R.string.cancel)
                )

            }
        }
    }


    /**
     * Called once the details response has been parsed. initializeRecyclerview must come before
     * checkProductPriceWithAttribute, because it resets the groups and sets the default selections
     * that the price reads.
     */
    private fun setProductDetails() {
        productName.text = productDetailsResponse.data.name
        productDescription.text = productDetailsResponse.data.description
        // Shows the average rating string next to the wording that helperMethods.ratingContent
        // derives from it.
        productRating.text =
            productDetailsResponse.data.avarage_rating + " " + helperMethods.ratingContent(productDetailsResponse.data.avarage_rating)
        ratingCount.text =
            "( " + productDetailsResponse.data.reviews_count + " ) " + getString(R.string.reviews)
        deliveryTime.text = productDetailsResponse.data.distance
        deliveryLabel.text =
            getString(R.string.delivery) + " ( " + productDetailsResponse.data.delivery + " )"

        initializeRecyclerview()
        setFavoriteStatus()
        checkProductPriceWithAttribute()
    }

    /**
     * Picks the filled or outline heart from fav_status. addToFavoriteApi calls it again after
     * updating that flag from the server reply.
     */
    private fun setFavoriteStatus() {
        if (productDetailsResponse.data.fav_status) {
            favoriteIcon.setImageResource(R.drawable.ic_round_red_heart)
        } else {
            favoriteIcon.setImageResource(R.drawable.ic_round_heart)
        }
    }


    /**
     * Public, and this fragment is handed to all three adapters. Recomputes price, discount,
     * buttons and slider from the current selections. Price is the base price plus the price of
     * each selected value in every group, times the quantity. Example: base "100", selected color
     * "10", selected size "5", quantity 2 gives (100+10+5)*2 = 230.
     */
    fun checkProductPriceWithAttribute() {
        productPrice = 0.00
        productPrice += productDetailsResponse.data.price.toDouble()
        val imageArrayList = ArrayList<Image>()

        // Only the value whose id equals selectedId adds its price and its images. Images gathered
        // here are shown ahead of the general product images.
        colorsAttribute.values?.forEach {
            if (it.id == colorsAttribute.selectedId) {
                productPrice += it.price.toDouble()
                imageArrayList.addAll(it.images)
            }
        }

        attributeArrayList?.forEach { attribute ->
            attribute.values?.forEach {
                if (it.id == attribute.selectedId) {
                    productPrice += it.price.toDouble()
                    imageArrayList.addAll(it.images)
                }
            }
        }

        specificationArrayList?.forEach { attribute ->
            attribute.values?.forEach {
                if (it.id == attribute.selectedId) {
                    productPrice += it.price.toDouble()
                    imageArrayList.addAll(it.images)
                }
            }
        }

        // Rounded through convetDecimalFormat, whose string is parsed back to a Double.
        productPrice =
            helperMethods.convetDecimalFormat(productPrice * productQuantity).toDouble()
        productQuantityLabel.text = productQuantity.toString()

        // An offer above zero shows the struck-through full price, the percent label and the
        // reduced price. Zero or less shows only the full price.
        if (productDetailsResponse.data.offer.toDouble() > 0) {
            originalPriceLabel.visibility = View.VISIBLE
            offerDiscountLabel.visibility = View.VISIBLE
            offerDiscountLabel.text =
                productDetailsResponse.data.offer + "% " + getString(R.string.off)

            originalPriceLabel.text = productPrice.toString() + "  " + getString(R.string.aed)
            originalPriceLabel.paintFlags =
                originalPriceLabel.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            // Percentage discount on the quantity-adjusted total. Example: total 230 with offer
            // "10" gives 230/100*10 = 23, so 207 is shown. The Float 100F is widened to Double
            // here.
            val discount = productPrice / 100F * productDetailsResponse.data.offer.toDouble()
            val afterDiscountValue = helperMethods.convetDecimalFormat(productPrice - discount)
                .toDouble()

            productPriceLabel.text = afterDiscountValue.toString() + "  " + getString(R.string.aed)
        } else {
            originalPriceLabel.visibility = View.GONE
            offerDiscountLabel.visibility = View.GONE
            productPriceLabel.text =
                productPrice.toString() + "  " + getString(R.string.aed)
        }

        // When every selected value has enough stock, the buy buttons show. Otherwise only
        // notifyMe shows, and it sends the short values found by checkProductQuantityAndGetId.
        if (checkProductQuantity()) {
            addToCart.visibility = View.VISIBLE
            buyNow.visibility = View.VISIBLE
            notifyMe.visibility = View.GONE
        } else {
            addToCart.visibility = View.GONE
            buyNow.visibility = View.GONE
            notifyMe.visibility = View.VISIBLE
        }

        initializeSlider(imageArrayList)
    }

    /**
     * Returns false as soon as any selected value has a stock quantity below productQuantity.
     * Example: stock "3" with productQuantity 4 gives false. With nothing selected it returns
     * true.
     */
    private fun checkProductQuantity(): Boolean {
        colorsAttribute.values?.forEach {
            if (it.id == colorsAttribute.selectedId) {
                // The stock string is parsed to Double before comparing, so a non-numeric quantity
                // throws.
                if (productQuantity > it.quantity.toDouble()) {
                    return false
                }
            }
        }

        attributeArrayList?.forEach { attribute ->
            attribute.values?.forEach {
                if (it.id == attribute.selectedId) {
                    if (productQuantity > it.quantity.toDouble()) {
                        return false
                    }
                }
            }
        }

        specificationArrayList?.forEach { attribute ->
            attribute.values?.forEach {
                if (it.id == attribute.selectedId) {
                    if (productQuantity > it.quantity.toDouble()) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Uses the same test as checkProductQuantity, but collects every short value's id instead of
     * stopping at the first. The result is empty when all selections have enough stock.
     */
    private fun checkProductQuantityAndGetId(): ArrayList<String> {
        val attributeIdArrayList = ArrayList<String>()
        colorsAttribute.values?.forEach {
            if (it.id == colorsAttribute.selectedId) {
                if (productQuantity > it.quantity.toDouble()) {
                    attributeIdArrayList.add(it.id)
                }
            }
        }

        attributeArrayList?.forEach { attribute ->
            attribute.values?.forEach {
                if (it.id == attribute.selectedId) {
                    if (productQuantity > it.quantity.toDouble()) {
                        attributeIdArrayList.add(it.id)
                    }
                }
            }
        }

        specificationArrayList?.forEach { attribute ->
            attribute.values?.forEach {
                if (it.id == attribute.selectedId) {
                    if (productQuantity > it.quantity.toDouble()) {
                        attributeIdArrayList.add(it.id)
                    }
                }
            }
        }
        return attributeIdArrayList
    }

    /**
     * Builds a new list with the selected values' images first and the product's own images after.
     * A new adapter is set on every price refresh, and the page indicator is bound to the pager
     * only after the adapter is in place.
     */
    private fun initializeSlider(imageArrayList: ArrayList<Image>) {
        val arrayList = ArrayList<Image>()
        arrayList.addAll(imageArrayList)
        arrayList.addAll(productDetailsResponse.data.images)
        productSlider.adapter = ProductSliderPagerAdapter(requireContext(), this, arrayList)

        pageIndicatorView.setViewPager(productSlider)
    }

    /**
     * Sorts the attributes into the three groups and builds one adapter per group. The two lists
     * are cleared and colorsAttribute is reset first, so a second call does not keep entries from
     * an earlier response.
     */
    private fun initializeRecyclerview() {
        specificationArrayList.clear()
        attributeArrayList.clear()
        colorsAttribute =
            Attribute("", "", "", "", arrayListOf())


        productDetailsResponse.data.attributes?.forEach {
            // Pre-select the first value of every attribute
            if (it.values.isNotEmpty()) {
                // Writes selectedId onto the response's own Attribute objects. The same objects go
                // to the adapters, so later selections through them are what the price and cart
                // code read.
                it.selectedId = it.values[0].id
            }


            // A "color" tag wins over the value count. If several attributes carry that tag, the
            // last one replaces the earlier ones.
            if (it.tag == "color") {
                colorsAttribute = it
            } else if (it.values.size == 1) {
                // An attribute with no values has a size of 0, not 1, so it lands in
                // attributeArrayList, not here.
                specificationArrayList.add(it)
            } else {
                attributeArrayList.add(it)
            }
        }


        // All three lists get the same setup, but only the color list scrolls horizontally.
        specificationRecycler.setHasFixedSize(true)
        specificationRecycler.removeAllViews()
        specificationRecycler.layoutManager = LinearLayoutManager(requireContext())
        specificationRecycler.adapter =
            SpecificationAdapter(requireContext(), this, specificationArrayList)


        attributeMainRecycler.setHasFixedSize(true)
        attributeMainRecycler.removeAllViews()
        attributeMainRecycler.layoutManager = LinearLayoutManager(requireContext())
        attributeMainRecycler.adapter =
            AttributeMainAdapter(requireContext(), this, attributeArrayList)


        attributeColorRecycler.setHasFixedSize(true)
        attributeColorRecycler.removeAllViews()
        attributeColorRecycler.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        attributeColorRecycler.adapter =
            AttributeColorAdapter(requireContext(), this, colorsAttribute)


        if (colorsAttribute.values.isEmpty()) {
            attributeColorLayout.visibility = View.GONE
        } else {
            attributeColorLayout.visibility = View.VISIBLE
        }


        if (specificationArrayList.isEmpty()) {
            specificationLayout.visibility = View.GONE
        } else {
            specificationLayout.visibility = View.VISIBLE
        }


        if (attributeArrayList.isEmpty()) {
            attributeMainRecycler.visibility = View.GONE
        } else {
            attributeMainRecycler.visibility = View.VISIBLE
        }

        // The attribute section hides only when both the color and the multi-value groups are
        // empty. Specifications have their own container and are checked separately.
        if (colorsAttribute.values.isEmpty() && attributeArrayList.isEmpty()) {
            attributeLayout.visibility = View.GONE
        } else {
            attributeLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Sends a GET to the details URL with the product id as a path segment. It carries the bearer
     * token, the app language and a JSON Accept header, plus an empty query map.
     */
    private fun productDetailsApi() {
        val headers = LinkedHashMap<String, String>()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val params = LinkedHashMap<String, String>()

        Log.d("productDetails", APIURL.productDetails() + "/" + productId + " " + params)
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.productDetails() + "/" + productId)
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The progress dialog is dismissed before the view check, so it closes even
                    // when the response arrives after the view is gone.
                    helperMethods.dismissProgressDialog()
                    // The callback can run after the view is destroyed. The synthetic view
                    // references and getString used later need an attached fragment with a live
                    // view.
                    if (view == null) return
                    Log.d("productDetails", response.toString())
                    // The whole reply is parsed with Gson into the lateinit field, and
                    // setProductDetails then reads it.
                    productDetailsResponse = Gson().fromJson(
                        response.toString(),
                        ProductDetailsResponse::class.java
                    )

                    setProductDetails()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("productDetails", anError.errorBody.toString())
                    val errorResponse: GeneralResponse =
                        helperMethods.errorResponse(anError)


                    // When checkTokenValidation reports true for the error's status code and
                    // message, the whole activity is closed instead of showing the alert.
                    if (helperMethods.checkTokenValidation(
                            errorResponse.status_code, errorResponse.message
                        )
                    ) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            errorResponse.message
                        )
                    }
                }
            })
    }


    /**
     * Sends a GET to the favorite URL with the product id in the path. The reply's status replaces
     * fav_status, so the heart follows what the server reports, not a local flip.
     */
    private fun addToFavoriteApi() {
        val headers = LinkedHashMap<String, String>()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val params = LinkedHashMap<String, String>()

        Log.d(
            "addProductToFavorite", APIURL.addProductToFavorite() + "/" + productId + " " + params
        )
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.addProductToFavorite() + "/" + productId)
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("addProductToFavorite", response.toString())
                    val favoriteResponse: FavoriteResponse = Gson().fromJson(
                        response.toString(),
                        FavoriteResponse::class.java
                    )

                    helperMethods.showToastMessage(favoriteResponse.message)
                    productDetailsResponse.data.fav_status = favoriteResponse.data.status
                    setFavoriteStatus()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("addProductToFavorite", anError.errorBody.toString())
                    val errorResponse: GeneralResponse =
                        helperMethods.errorResponse(anError)


                    if (helperMethods.checkTokenValidation(
                            errorResponse.status_code, errorResponse.message
                        )
                    ) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            errorResponse.message
                        )
                    }
                }
            })
    }


    /**
     * Sends the product id and a JSON array of short value ids as query parameters on a POST.
     * Example: if only the selected color has too little stock, values is that one id in an array.
     */
    private fun notifyMeApi() {
        val headers = LinkedHashMap<String, String>()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val params = LinkedHashMap<String, String>()
        params["product_id"] = productId
        params["values"] = Gson().toJson(checkProductQuantityAndGetId())

        Log.d("notifyMe", APIURL.notifyMe() + params)
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIURL.notifyMe())
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("notifyMe", response.toString())
                    val notifyResponse: GeneralResponse = Gson().fromJson(
                        response.toString(),
                        GeneralResponse::class.java
                    )

                    helperMethods.showToastMessage(notifyResponse.message)
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("notifyMe", anError.errorBody.toString())
                    val errorResponse: GeneralResponse =
                        helperMethods.errorResponse(anError)


                    if (helperMethods.checkTokenValidation(
                            errorResponse.status_code, errorResponse.message
                        )
                    ) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            errorResponse.message
                        )
                    }

                }
            })
    }


    /**
     * Collects one id for each group's selection and posts it with product id, quantity and store
     * id as form body fields. The color id is added only when colorsAttribute.selectedId is
     * non-empty. Every multi-value and specification attribute adds its selectedId unchecked.
     */
    private fun addToCartApi(redirect: String) {
        val selectedIdArray = ArrayList<String>()

        if (colorsAttribute.selectedId != "") {
            selectedIdArray.add(colorsAttribute.selectedId)
        }

        attributeArrayList?.forEach {
            selectedIdArray.add(it.selectedId)
        }

        specificationArrayList?.forEach {
            selectedIdArray.add(it.selectedId)
        }

        val headers = LinkedHashMap<String, String>()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val params = LinkedHashMap<String, String>()
        params["product_id"] = productId
        params["quantity"] = productQuantity.toString()
        params["store_id"] = productDetailsResponse.data.store_id
        // Serialized as a JSON array string, for example ["12","40"], inside a single form field.
        params["values"] = Gson().toJson(selectedIdArray)

        Log.d("addToCart", APIURL.addToCart() + params)
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIURL.addToCart())
            .addHeaders(headers)
            .addBodyParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("addToCart", response.toString())
                    // The reply is stored in the shared GlobalData.cartDetailsResponse, so other
                    // screens read the updated cart from there.
                    GlobalData.cartDetailsResponse = Gson().fromJson(
                        response.toString(),
                        CartDetailsResponse::class.java
                    )

                    helperMethods.showToastMessage(GlobalData.cartDetailsResponse.message)
                    // The activity's cart badge shows the number of distinct items in the returned
                    // cart, not the total quantity.
                    requireActivity().findViewById<TextView>(R.id.hostCartCount).text =
                        GlobalData.cartDetailsResponse.data.items.size.toString()

                    // Only "buyNow" is passed besides "addToCart" here. Any other value opens Cart
                    // and adds it to the back stack.
                    if (redirect != "addToCart") {
                        requireActivity().supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.sliding_in_left,
                                R.anim.sliding_out_right,
                                android.R.anim.slide_in_left,
                                android.R.anim.slide_out_right
                            )
                            .replace(R.id.frameContainer, Cart()).addToBackStack("Cart").commit()
                    }
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("addToCart", anError.errorBody.toString())
                    val errorResponse: GeneralResponse =
                        helperMethods.errorResponse(anError)


                    // Uses the same token handling as the other requests: a failed token check
                    // closes the activity, and any other error shows the server's message in an
                    // alert.
                    if (helperMethods.checkTokenValidation(
                            errorResponse.status_code, errorResponse.message
                        )
                    ) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            errorResponse.message
                        )
                    }
                }
            })
    }


}
