/*
 * Lists the products of one order, one order_product_item row each, showing the image, name,
 * quantity times subtotal and a joined attribute string. It is used inside OrdersAdapter rows,
 * where orderDetails is null, and inside an OrderDetails screen, where orderDetails is set. Only
 * in the second case do rows open ProductDetails on a tap and offer a rate button.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.CurrentOrders
import digital.upbeat.tootee_user.fragment.OrderDetails
import digital.upbeat.tootee_user.fragment.PastOrders
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.model_classes.OrderList.Product
import digital.upbeat.tootee_user.view_holder.OrdersProductViewHolder

class OrdersProductAdapter(val context: Context, val currentOrders: CurrentOrders?, val pastOrders: PastOrders?, val orderDetails: OrderDetails?,
                           val productsArrayList: ArrayList<Product>) : RecyclerView.Adapter<OrdersProductViewHolder>() {

    /**
     * A single image loader is shared by all rows and created once per adapter from the same
     * context.
     */
    val helperMethods = HelperMethods(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrdersProductViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.order_product_item, parent, false)
        return OrdersProductViewHolder(view)
    }

    override fun getItemCount(): Int {
        return productsArrayList.size
    }

    override fun onBindViewHolder(holder: OrdersProductViewHolder, pos: Int) {

        // Only the first image is loaded. An empty images list shows the placeholder.
        if(!productsArrayList[pos].images.isEmpty()) {
            helperMethods.loadImage(productsArrayList[pos].images[0].image, holder.productImage)
        } else helperMethods.loadImage("", holder.productImage)
        holder.productName.text = productsArrayList[pos].name
        // Quantity and subtotal are strings joined as they are. For example, "2" and "40" give "2
        // X 40 " followed by the aed string.
        holder.quantityAndPrice.text = productsArrayList[pos].quantity + " X " +
                productsArrayList[pos].subtotal + " " + context.getString(R.string.aed)
        //--  append attribute
        val attrStr = StringBuffer()
        // Values are joined with " ," between them, so Red and XL become "Red ,XL". With no
        // attributes the buffer stays empty and the attribute view is hidden.
        for (attribute in productsArrayList[pos].attributes) {
            if (attrStr.toString().isNotEmpty()) {
                attrStr.append(" ,")
            }
            attrStr.append(attribute.value)
        }
        if (attrStr.isNotEmpty()) {
            holder.productAttribute.text = attrStr.toString()
            holder.productAttribute.visibility = View.VISIBLE
        } else {
            holder.productAttribute.visibility = View.GONE
        }

        // Click and rate handlers are attached only when an OrderDetails fragment owns this
        // adapter. Otherwise the row only displays data.
        if(orderDetails!=null) {
            holder.productLayout.setOnClickListener {

                val productDetails = ProductDetails()
                val bundle = Bundle()
                bundle.putString("productId", productsArrayList[pos].id)
                productDetails.arguments = bundle
                orderDetails.requireActivity().supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .replace(R.id.frameContainer, productDetails)
                        .addToBackStack("ProductDetails").commit()

            }

            holder.rateProductBtn.setOnClickListener {
                // Passes the product id and name to OrderDetails, which shows its rating popup for
                // the kind "product".
                orderDetails.showRatePopup("product", productsArrayList[pos].id, productsArrayList[pos].name)
            }

            when {
                // The rate button appears only when the loaded order's status is "4". This reads
                // orderDetailsResponse, so that response must be set before the list is bound.
                orderDetails.orderDetailsResponse.data.status == "4" -> holder.rateProductBtn.visibility = View.VISIBLE
                else -> holder.rateProductBtn.visibility = View.GONE
            }
        }
    }
}
