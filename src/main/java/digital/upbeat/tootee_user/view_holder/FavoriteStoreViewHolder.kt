/*
 * Holds the views of one favourite-store row: image, name, favourite icon, description, rating,
 * service charge, distance and the row layout. Each is found once at construction.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class FavoriteStoreViewHolder(itemView:View):RecyclerView.ViewHolder(itemView)  {
    val shopImage:ImageView= itemView.findViewById(R.id.shopImage)
    val storeName:TextView = itemView.findViewById(R.id.storeName)
    val favoriteIcon:ImageView= itemView.findViewById(R.id.favoriteIcon)
    val storeDescription:TextView = itemView.findViewById(R.id.storeDescription)
    /**
     * The field and the view id are both spelled avarageRating, so renaming one needs the other
     * changed too.
     */
    val avarageRating:TextView = itemView.findViewById(R.id.avarageRating)
    val serviceCharge:TextView = itemView.findViewById(R.id.serviceCharge)
    val distance:TextView = itemView.findViewById(R.id.distance)
    val shopItemLayout: LinearLayout = itemView.findViewById(R.id.shopItemLayout)


}
