/*
 * Caches the views of one order's row, including a nested RecyclerView for that order's products.
 * All lookups run in the constructor, so the inflated layout must carry every id listed here.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class OrdersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val orderNumber: TextView = itemView.findViewById(R.id.orderNumber)
    val orderDate: TextView = itemView.findViewById(R.id.orderDate)
    val totalAmount: TextView = itemView.findViewById(R.id.totalAmount)
    val sellerName: TextView = itemView.findViewById(R.id.sellerName)
    val orderStatus: TextView = itemView.findViewById(R.id.orderStatus)
    val viewStatus = itemView.findViewById<View>(R.id.viewStatus)
    val orderProductRecycler: RecyclerView = itemView.findViewById(R.id.orderProductRecycler)
    /**
     * Despite its name, the view under this id must be a TextView or a subclass, or the cast fails
     * when the holder is created.
     */
    val orderDetailsLayout: TextView = itemView.findViewById(R.id.orderDetailsLayout)
}
