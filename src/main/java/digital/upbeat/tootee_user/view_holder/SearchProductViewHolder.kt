/*
 * Caches a search result row for a product: its image, its name label and its container
 * LinearLayout, all found once when the holder is created.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class SearchProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val productImage: ImageView = itemView.findViewById(R.id.productImage)
    val productName: TextView = itemView.findViewById(R.id.productName)
    val productLayout: LinearLayout = itemView.findViewById(R.id.productLayout)
}
