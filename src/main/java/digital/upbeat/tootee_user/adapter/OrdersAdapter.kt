/*
 * Shows a list of orders in a RecyclerView, one order_item row per Order, and nests a second
 * RecyclerView in each row that lists that order's products through OrdersProductAdapter. The
 * adapter is built from a CurrentOrders or a PastOrders fragment. The non-null one is handed down
 * to the product adapter and is used to open an OrderDetails screen when a row is tapped. Each
 * row's status colours are chosen from the order's status code.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.CurrentOrders
import digital.upbeat.tootee_user.fragment.OrderDetails
import digital.upbeat.tootee_user.fragment.PastOrders
import digital.upbeat.tootee_user.model_classes.OrderList.Order
import digital.upbeat.tootee_user.view_holder.OrdersViewHolder

/**
 * Either fragment reference may be null. The click handler in onBindViewHolder opens OrderDetails
 * through whichever one is set, and through each of them if both are set.
 */
class OrdersAdapter(val context: Context, val currentOrders: CurrentOrders?, val pastOrders: PastOrders?, var ordersArrayList: ArrayList<Order>) : RecyclerView.Adapter<OrdersViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrdersViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.order_item, parent, false)
        return OrdersViewHolder(view)
    }

    override fun getItemCount(): Int {
        return ordersArrayList.size
    }

    /**
     * Fills one order row from ordersArrayList[pos] by joining strings. For example, order_number
     * "105" shows as "#105", and total "50" shows as "50 " followed by the aed string resource.
     */
    override fun onBindViewHolder(holder: OrdersViewHolder, pos: Int) {
        holder.orderNumber.text = "#" + ordersArrayList[pos].order_number
        holder.orderDate.text = ordersArrayList[pos].date
        holder.totalAmount.text = ordersArrayList[pos].total + " " + context.getString(R.string.aed)
        holder.sellerName.text = context.getString(R.string.seller) + " " + ordersArrayList[pos].store_name

        holder.orderStatus.text = ordersArrayList[pos].status_name

        // Status is matched as a string. "1" gives butterscotch text with the yellow dot, and "2",
        // "3", "4" and "7" give avocado. "5", "6" and any other value fall to rosy pink.
        when (ordersArrayList[pos].status) {
            "1" -> {
                holder.orderStatus.setTextColor(ContextCompat.getColor(context, R.color.butterscotch))
                holder.viewStatus.setBackgroundResource(R.drawable.round_yellow)
            }

            "2" -> {
                holder.orderStatus.setTextColor(ContextCompat.getColor(context, R.color.avocado))
                holder.viewStatus.setBackgroundResource(R.drawable.round_avocado)
            }
            "3" -> {
                holder.orderStatus.setTextColor(ContextCompat.getColor(context, R.color.avocado))
                holder.viewStatus.setBackgroundResource(R.drawable.round_avocado)
            }
            "4" -> {
                holder.orderStatus.setTextColor(ContextCompat.getColor(context, R.color.avocado))
                holder.viewStatus.setBackgroundResource(R.drawable.round_avocado)
            }
            "5" -> {
                holder.orderStatus.setTextColor(ContextCompat.getColor(context, R.color.rosy_pink))
                holder.viewStatus.setBackgroundResource(R.drawable.round_rosy_pink)
            }
            "6" -> {
                holder.orderStatus.setTextColor(ContextCompat.getColor(context, R.color.rosy_pink))
                holder.viewStatus.setBackgroundResource(R.drawable.round_rosy_pink)
            }
            "7" -> {
                holder.orderStatus.setTextColor(ContextCompat.getColor(context, R.color.avocado))
                holder.viewStatus.setBackgroundResource(R.drawable.round_avocado)
            }
            else -> {
                holder.orderStatus.setTextColor(ContextCompat.getColor(context, R.color.rosy_pink))
                holder.viewStatus.setBackgroundResource(R.drawable.round_rosy_pink)
            }
        }

        // Each bind rebuilds the nested list: old child views are cleared, a new vertical
        // LinearLayoutManager is attached and a new OrdersProductAdapter is created over this
        // order's products. This way a recycled holder does not keep the previous order's items.
        holder.orderProductRecycler.setHasFixedSize(true)
        holder.orderProductRecycler.removeAllViews()
        holder.orderProductRecycler.layoutManager = LinearLayoutManager(context)
        // orderDetails is passed as null, so product rows inside this list get no tap or rate
        // handlers and leave the rate button as the layout inflates it.
        holder.orderProductRecycler.adapter = OrdersProductAdapter(context, currentOrders,
                pastOrders, null, ordersArrayList[pos].products)

        // A tap builds an OrderDetails fragment whose only argument is the order id under the key
        // "orderId". It replaces frameContainer with that fragment and adds it to the back stack
        // as "OrderDetails", so Back returns to this list. pos is the value captured when the row
        // was bound.
        holder.orderDetailsLayout.setOnClickListener {
            if (currentOrders != null) {
                val orderDetails = OrderDetails()
                val bundle = Bundle()
                bundle.putString("orderId", ordersArrayList[pos].id)
                orderDetails.arguments = bundle
                currentOrders.requireActivity().supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .replace(R.id.frameContainer, orderDetails)
                        .addToBackStack("OrderDetails").commit()
            }

            // This is the same transaction as above, run through the past-orders fragment's
            // activity.
            if (pastOrders != null) {
                val orderDetails = OrderDetails()
                val bundle = Bundle()
                bundle.putString("orderId", ordersArrayList[pos].id)
                orderDetails.arguments = bundle
                pastOrders.requireActivity().supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .replace(R.id.frameContainer, orderDetails)
                        .addToBackStack("OrderDetails").commit()
            }
        }
    }
}
