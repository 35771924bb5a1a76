/*
 * Holds the views of one favourite-product row. They are found once at construction, and a layout
 * missing any id fails at that point.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class FavoriteProductViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
    val productImage: ImageView = itemView.findViewById(R.id.productImage)
    val productName: TextView = itemView.findViewById(R.id.productName)
    val favoriteIcon: ImageView = itemView.findViewById(R.id.favoriteIcon)
    /**
     * The field is named productPrice but binds to the view id productPriceLabel.
     */
    val productPrice: TextView = itemView.findViewById(R.id.productPriceLabel)
    val productDescription: TextView = itemView.findViewById(R.id.productDescription)
    val productLayout: LinearLayout = itemView.findViewById(R.id.productLayout)


}
