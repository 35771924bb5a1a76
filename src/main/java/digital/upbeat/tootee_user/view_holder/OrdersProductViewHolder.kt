/*
 * Caches the child views of an ordered product's row so binding code can fill them without
 * repeated lookups. Each lookup runs once when the holder is built, so the inflated layout must
 * contain all six ids.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class OrdersProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val productImage: ImageView = itemView.findViewById(R.id.productImage)
    val productName: TextView = itemView.findViewById(R.id.productName)
    val quantityAndPrice: TextView = itemView.findViewById(R.id.quantityAndPrice)
    val productAttribute: TextView = itemView.findViewById(R.id.productAttribute)
    val productLayout: LinearLayout = itemView.findViewById(R.id.productLayout)
    val rateProductBtn: TextView = itemView.findViewById(R.id.rateProductBtn)
}
