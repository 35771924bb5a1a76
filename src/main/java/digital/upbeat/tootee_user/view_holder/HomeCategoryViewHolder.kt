/*
 * Holds the views of one home category tile, found once when the holder is built.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class HomeCategoryViewHolder(itemView:View): RecyclerView.ViewHolder (itemView){
    /**
     * The tile's outer view is a CardView, so binding code can use card-specific properties on it.
     */
    val homeCategoryLayout:CardView = itemView.findViewById(R.id.homeCategoryLayout)
    val homeCategoryImage:ImageView= itemView.findViewById(R.id.homeCategoryImage)
    val homeCategoryName:TextView = itemView.findViewById(R.id.homeCategoryName)
}
