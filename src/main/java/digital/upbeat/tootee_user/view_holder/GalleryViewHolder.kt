/*
 * Holds only the productImage view of one gallery item. It is found once at construction.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class GalleryViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)  {
    val productImage:ImageView = itemView.findViewById(R.id.productImage)



}
