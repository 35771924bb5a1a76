/*
 * Caches a search result row for a shop: its image, its name label and its container LinearLayout,
 * each looked up once in the constructor.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class SearchStoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val shopImage: ImageView = itemView.findViewById(R.id.shopImage)
    val shopName: TextView = itemView.findViewById(R.id.shopName)
    val shopItemLayout: LinearLayout = itemView.findViewById(R.id.shopItemLayout)
}
