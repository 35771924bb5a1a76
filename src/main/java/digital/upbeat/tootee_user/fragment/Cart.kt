/*
 * Shows the user's shopping cart from the shared `GlobalData.cartDetailsResponse` and lets the
 * user change quantities, remove single items, empty the cart, and go on to checkout or back to
 * browsing. When the view is created, it draws the cached cart if it has items; otherwise, for a
 * logged-in user, it fetches the cart from the server. Each server call (fetch, update, remove,
 * empty) replaces that global response with the parsed reply and then calls `setCartDetails`,
 * which redraws the totals, the host's cart counter and the list. Both helper fields must be set
 * in `initializeUtilities` before any dialog or request runs.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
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
import digital.upbeat.tootee_user.adapter.CartAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.Item
import digital.upbeat.tootee_user.utils.alertActionClickListner
import org.json.JSONObject

/**
 * Fragment for the cart screen; it hands itself to `CartAdapter`, so the public methods below can
 * be reached from outside the fragment's own click handlers.
 */
class Cart : Fragment() {

    /**
     * Set in `initializeUtilities`; reading it earlier throws
     * `UninitializedPropertyAccessException`, so dialogs and requests depend on that call having
     * run.
     */
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Utilities come before click wiring and before any rendering, because `setCartDetails`
        // and the API calls use both lateinit helpers.
        initializeUtilities()
        clickEvents()
    }

    private fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
        // The cached global cart is reused when it has items, so no request is made. If it is
        // empty and the user is not logged in, neither branch runs and the layout keeps its
        // inflated visibility.
        if (GlobalData.cartDetailsResponse.data.items.isNotEmpty()) {
            setCartDetails()
        } else if (preferencesHelper.isUserLogIn()) {
            cartDetailsApi()
        }
    }

    private fun clickEvents() {
        // The checkout tap re-checks the minimum order on every tap. The grey or teal background
        // set in `setCartDetails` is only a visual cue and does not disable the view.
        view?.findViewById<TextView>(R.id.checkOutLayout)!!.setOnClickListener {
            //checkoutLayout
            if (GlobalData.cartDetailsResponse.data.cart_subtotal.toDouble() >= GlobalData.cartDetailsResponse.data.min_order_amount.toDouble()) {
                val nextFragment: Fragment = Addresses()
                val args = Bundle()
                // Tells `Addresses` that it was opened from the cart. The note typed in `addNote`
                // is passed along as text at the moment of the tap.
                args.putString("page", "Cart")
                args.putString("addNote", view?.findViewById<EditText>(R.id.addNote)!!.text.toString())
                nextFragment.arguments = args

                // The fragment is replaced rather than added, and put on the back stack, so Back
                // returns to the cart and the cart redraws from the global response.
                requireActivity().supportFragmentManager
                    .beginTransaction().setCustomAnimations(
                        R.anim.sliding_in_left,
                        R.anim.sliding_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                    )
                    .replace(R.id.frameContainer, nextFragment)
                    .addToBackStack("Addresses")
                    .commit()
            }
        }
        //clearCart
        view?.findViewById<TextView>(R.id.clearCart)!!.setOnClickListener {
            // Clearing asks for confirmation first; the request is only sent from the dialog's OK
            // action.
            emptyCartPopup()
        }
        //addItems
        view?.findViewById<TextView>(R.id.addItems)!!.setOnClickListener {
            val nextFragment: Fragment = Home()
            requireActivity().supportFragmentManager
                .beginTransaction().setCustomAnimations(
                    R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
                .replace(R.id.frameContainer, nextFragment)
                .addToBackStack("Home")
                .commit()
        }
    }

    /**
     * Builds a fresh `CartAdapter` over the current global item list on every redraw, so the list
     * always reflects the latest server response, then shows either the cart layout or the empty
     * layout.
     */
    private fun initializeRecyclerview() {
        view?.findViewById<RecyclerView>(R.id.cartRecycler)!!.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.cartRecycler)!!.removeAllViews()
        view?.findViewById<RecyclerView>(R.id.cartRecycler)!!.layoutManager = LinearLayoutManager(requireContext())
        view?.findViewById<RecyclerView>(R.id.cartRecycler)!!.adapter =
            CartAdapter(requireContext(), this, GlobalData.cartDetailsResponse.data.items)
        // Exactly one of the two layouts is visible: `cartLayout` when there is at least one item,
        // `emptyLayout` when the list is empty (for example, after `emptyCartApi` succeeds).
        if (GlobalData.cartDetailsResponse.data.items.isNotEmpty()) {
            view?.findViewById<LinearLayout>(R.id.cartLayout)!!.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.emptyLayout)!!.visibility = View.GONE
        } else {
            view?.findViewById<LinearLayout>(R.id.emptyLayout)!!.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.cartLayout)!!.visibility = View.GONE
        }
    }

    /**
     * Redraws the whole screen from `GlobalData.cartDetailsResponse`. Every successful request
     * ends here, so this is the single place where the UI and the global cart are brought back in
     * line.
     */
    private fun setCartDetails() {
        // The server's amount strings are shown as received, followed by a space and the currency
        // string. No number formatting is done here.
        view?.findViewById<TextView>(R.id.subTotalAmount)!!.text = GlobalData.cartDetailsResponse.data.cart_subtotal + " " + getString(R.string.aed)
        view?.findViewById<TextView>(R.id.serviceChargeAmount)!!.text = GlobalData.cartDetailsResponse.data.service_charge + " " + getString(R.string.aed)
        view?.findViewById<TextView>(R.id.vatAmount)!!.text = GlobalData.cartDetailsResponse.data.vat + " " + getString(R.string.aed)
        view?.findViewById<TextView>(R.id.grandTotalAmount)!!.text = GlobalData.cartDetailsResponse.data.cart_total + " " + getString(R.string.aed)
        // The counter in the host activity shows the number of cart lines, not the total quantity.
        // Three products at quantity 2 each show "3".
        requireActivity().findViewById<TextView>(R.id.hostCartCount).text = GlobalData.cartDetailsResponse.data.items.size.toString()

        // Same subtotal and minimum comparison as the checkout tap: teal when the order can
        // proceed, dark grey when it is below the minimum.
        if (GlobalData.cartDetailsResponse.data.cart_subtotal.toDouble() >= GlobalData.cartDetailsResponse.data.min_order_amount.toDouble()) {
            view?.findViewById<TextView>(R.id.checkOutLayout)!!.setBackgroundResource(R.drawable.corner_reduce_5dp_tealish)
        } else {
            view?.findViewById<TextView>(R.id.checkOutLayout)!!.setBackgroundResource(R.drawable.corner_reduce_5dp_dark_gray)
        }

        // The list is built last, so the totals and the visibility of the layouts are updated
        // together on each call.
        initializeRecyclerview()
    }

    /**
     * Asks for confirmation before removing one line. The dialog message shows the product name,
     * and OK sends the item's `id` to `removeCartItemApi`.
     */
    fun clearCartItem(cartItem: Item) {

        val listner = object : alertActionClickListner {

            override fun onActionOk() {
                removeCartItemApi(cartItem.id)
            }

            // Cancel only closes the dialog; the cart and the global response stay unchanged.
            override fun onActionCancel() {
            }
        }
        // The `false` argument is passed to `showAlertDialog` along with the title, message and
        // the OK and Cancel labels.
        helperMethods.showAlertDialog(requireContext(), listner, getString(R.string.alert), getString(R.string.are_you_sure_delete_product) + "\n " + cartItem.product.name, false, getString(R.string.ok), getString(R.string.cancel))
    }

    /**
     * Confirmation step before the whole cart is emptied. OK calls `emptyCartApi`; Cancel does
     * nothing.
     */
    fun emptyCartPopup() {

        val listner = object : alertActionClickListner {

            override fun onActionOk() {
                emptyCartApi()
            }

            override fun onActionCancel() {
            }
        }
        helperMethods.showAlertDialog(requireContext(), listner, getString(R.string.alert), getString(R.string.are_you_sure_cart_clear), false, getString(R.string.ok), getString(R.string.cancel))
    }

    /**
     * Sends a new quantity for one cart line, then replaces the global cart with the server's
     * reply and redraws. Both `id` and `quantity` are sent as strings without checks here, so any
     * range rules are left to the server.
     */
    fun updateCartDetails(id: String, quantity: String) {
        val headers: MutableMap<String, String> = LinkedHashMap()
        // All four requests send the same header set: the bearer token, the app language and a
        // JSON `Accept` header.
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val params: MutableMap<String, String> = LinkedHashMap()
        params["id"] = id
        params["quantity"] = quantity
        // The request is a POST that carries the form field `_method=PUT`, so the body says it is
        // an update.
        params["_method"] = "PUT"
        Log.d("cart", APIURL.cart() + params.toString())
        // A progress dialog is shown before the request. Both callbacks dismiss it first, so it
        // closes even when the view is already gone.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIURL.cart())
            .addHeaders(headers)
            .addBodyParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // The request can finish after the fragment's view is destroyed. Returning
                    // here avoids `setCartDetails` force-unwrapping a null view.
                    if (view == null) return
                    Log.d("cart", response.toString())
                    // The whole global cart object is replaced, not merged, so every screen that
                    // reads `GlobalData` then sees the server's updated totals and items.
                    GlobalData.cartDetailsResponse = Gson().fromJson(response.toString(), CartDetailsResponse::class.java)
                    setCartDetails()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("cart", anError.errorBody.toString())
                    val alertResponse = helperMethods.errorResponse(anError)
                    // When `checkTokenValidation` returns true, the hosting activity is closed
                    // instead of showing the message; any other error is shown in an alert popup.
                    if (helperMethods.checkTokenValidation(alertResponse.status_code, alertResponse.message)) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), alertResponse.message)
                    }
                }
            })
    }

    /**
     * Removes one line through a GET to the cart-item URL with the item id appended as a path
     * segment. The query map is empty, and the reply holds the full updated cart.
     */
    fun removeCartItemApi(id: String) {
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val params: MutableMap<String, String> = LinkedHashMap()
        // Logs the same URL that the request uses, followed by the empty parameter map.
        Log.d("cartItem", APIURL.cartItem() + "/" + id + params.toString())
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.cartItem() + "/" + id)
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("cartItem", response.toString())
                    // As in the other calls, the reply is expected to have the full cart shape,
                    // since it is parsed straight into `CartDetailsResponse` and redrawn.
                    GlobalData.cartDetailsResponse = Gson().fromJson(response.toString(), CartDetailsResponse::class.java)
                    setCartDetails()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("cartItem", anError.errorBody.toString())
                    val alertResponse = helperMethods.errorResponse(anError)
                    // The error handling matches `updateCartDetails`: a token failure closes the
                    // activity, and anything else shows the server's message.
                    if (helperMethods.checkTokenValidation(alertResponse.status_code, alertResponse.message)) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), alertResponse.message)
                    }
                }
            })
    }

    /**
     * Empties the cart with a GET to the empty-cart URL. A successful reply usually has no items,
     * so the redraw switches to `emptyLayout` and the host counter shows "0".
     */
    fun emptyCartApi() {
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val params: MutableMap<String, String> = LinkedHashMap()
        Log.d("emptyCart", APIURL.emptyCart() + params.toString())
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.emptyCart())
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("emptyCart", response.toString())
                    // The reply replaces the global cart, so the cached cart that
                    // `initializeUtilities` checks is empty the next time this screen opens.
                    GlobalData.cartDetailsResponse = Gson().fromJson(response.toString(), CartDetailsResponse::class.java)
                    setCartDetails()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("emptyCart", anError.errorBody.toString())
                    val alertResponse = helperMethods.errorResponse(anError)
                    if (helperMethods.checkTokenValidation(alertResponse.status_code, alertResponse.message)) {
                        requireActivity().finish()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), alertResponse.message)
                    }
                }
            })
    }

    /**
     * Loads the cart when no items are cached. It is called only from `initializeUtilities`, and
     * only for a logged-in user.
     */
    private fun cartDetailsApi() {

        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer " + preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"

        val params: MutableMap<String, String> = LinkedHashMap()
        Log.d("cart", APIURL.cart() + params.toString())
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.cart())
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("cart", response.toString())
                    GlobalData.cartDetailsResponse = Gson().fromJson(response.toString(), CartDetailsResponse::class.java)
                    // Sets the host counter before `setCartDetails`, which writes the same value
                    // again.
                    requireActivity().findViewById<TextView>(R.id.hostCartCount).text = GlobalData.cartDetailsResponse.data.items.size.toString()
                    setCartDetails()
                }

                // Unlike the other three calls, a failed fetch shows no alert. Only the token
                // check can act, by closing the activity, and otherwise the screen keeps its
                // inflated state.
                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("cart", anError.errorBody.toString())
                    val alertResponse = helperMethods.errorResponse(anError)
                    if (helperMethods.checkTokenValidation(alertResponse.status_code, alertResponse.message)) {
                        requireActivity().finish()
                    }
                }
            })
    }
}
