/*
 * Caches a product row's image, name, price, rating, description and container, each looked up
 * once per holder. It binds the same ids with the same types as ProductsViewHolder.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class ProductsFilterViewHolder  (itemView: View) : RecyclerView.ViewHolder(itemView){

    val productImage: ImageView = itemView.findViewById(R.id.productImage)
    val productName: TextView = itemView.findViewById(R.id.productName)
    /**
     * The field is named productPrice but reads the productPriceLabel id.
     */
    val productPrice: TextView = itemView.findViewById(R.id.productPriceLabel)
    val avarageRating: TextView = itemView.findViewById(R.id.avarageRating)
    val productDescription: TextView = itemView.findViewById(R.id.productDescription)
    val productLayout: LinearLayout = itemView.findViewById(R.id.productLayout)
}
