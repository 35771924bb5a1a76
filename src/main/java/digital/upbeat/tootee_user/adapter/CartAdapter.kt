/*
 * Renders cart line items with image, name, quantity, subtotal and attribute names. The quantity
 * and remove buttons do not edit itemsArrayList. Instead they call Cart.updateCartDetails with the
 * item id and the new quantity as a string, or Cart.clearCartItem with the item, and the cart
 * fragment applies the change.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Cart
import digital.upbeat.tootee_user.model_classes.CartDetails.Item
import digital.upbeat.tootee_user.view_holder.CartViewHolder

import java.util.ArrayList

/**
 * cart supplies helperMethods for loading images, plus the update and remove calls the buttons
 * use.
 */
class CartAdapter(
    val context: Context, val cart: Cart,
    val itemsArrayList: ArrayList<Item>
)
    : RecyclerView.Adapter<CartViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartViewHolder {
        return CartViewHolder(LayoutInflater.from(context).inflate(R.layout.cart_item, parent, false))
    }

    override fun getItemCount(): Int {
        return itemsArrayList.size
    }

    override fun onBindViewHolder(holder: CartViewHolder, position: Int) {

        // Only the first product image is shown. An empty image list shows the placeholder.
        if (itemsArrayList[position].product.image.isNotEmpty()) {
            cart.helperMethods.loadImage(itemsArrayList[position].product.image[0].image, holder.productImage)
        } else cart.helperMethods.loadImage("", holder.productImage)

        holder.productName.text = itemsArrayList[position].product.name
        holder.productQuantityLabel.text = itemsArrayList[position].quantity
        // The subtotal string is shown as given, followed by the aed currency string.
        holder.productPrice.text = itemsArrayList[position].subtotal + " " + context.getString(R.string.aed)

        var stringBuffer = StringBuffer()

        // Names are joined with " ," between them, so "Red" and "XL" give "Red ,XL". An empty
        // attribute list hides the label instead of leaving it blank.
        for (attribute in itemsArrayList[position].product.attributes) {
            if (stringBuffer.length > 0)
                stringBuffer.append(" ,")
            stringBuffer.append(attribute.name)
        }

        if (stringBuffer.isNotEmpty()) {
            holder.productAttribute.text = stringBuffer.toString()
            holder.productAttribute.visibility = View.VISIBLE
        } else {
            holder.productAttribute.visibility = View.GONE
        }

        holder.productQtyIncrement.setOnClickListener {

            // quantity is held as a string, so it is parsed as an Int, raised by one and sent back
            // as a string; for example "2" sends "3".
            cart.updateCartDetails(itemsArrayList[position].id,
                (itemsArrayList[position].quantity.toInt()+1).toString())
        }

        holder.productQtyDecrement.setOnClickListener {

            if (itemsArrayList[position].quantity.toDouble() > 1) {
                cart.updateCartDetails(itemsArrayList[position].id,
                    (itemsArrayList[position].quantity.toInt()-1).toString())
            }
        }

        holder.removeCart.setOnClickListener {
            // The whole Item is passed, not just its id.
            cart.clearCartItem(itemsArrayList[position])
        }

    }

}
