/*
 * Holds the layout, image, name and description views of one offer product row. All are found once
 * when the holder is built.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class OfferProductViewHolder (itemView: View):RecyclerView.ViewHolder(itemView) {
    val productLayout:LinearLayout = itemView.findViewById(R.id.productLayout)
    val productImage:ImageView= itemView.findViewById(R.id.productImage)
    val productName:TextView = itemView.findViewById(R.id.productName)
    val productDescription:TextView= itemView.findViewById(R.id.productDescription)

}
