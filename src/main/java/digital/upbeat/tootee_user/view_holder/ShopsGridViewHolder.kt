/*
 * Caches a shop tile's container, image, name, sub-category names, rating, service charge and
 * distance labels. Its ids and types match ShopsViewHolder, so one layout satisfies both holders.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class ShopsGridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each lookup runs in the constructor, so a missing id or a view of another class makes holder
     * creation fail.
     */
    val shopItemLayout: LinearLayout = itemView.findViewById(R.id.shopItemLayout)
    val shopImage: ImageView = itemView.findViewById(R.id.shopImage)
    val shopName: TextView = itemView.findViewById(R.id.shopName)
    val subCategoryNames: TextView = itemView.findViewById(R.id.subCategoryNames)
    val avarageRating: TextView = itemView.findViewById(R.id.avarageRating)
    val serviceCharge: TextView = itemView.findViewById(R.id.serviceCharge)
    val distance: TextView = itemView.findViewById(R.id.distance)
}
