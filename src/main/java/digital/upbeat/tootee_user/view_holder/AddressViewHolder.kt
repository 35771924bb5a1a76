/*
 * Holds the views of one address row. They are looked up once when the holder is built, and a
 * layout missing any of these ids fails right then.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class AddressViewHolder (itemView: View):RecyclerView.ViewHolder(itemView)  {
    val addressName:TextView = itemView.findViewById(R.id.addressName)
    val fullAddress:TextView = itemView.findViewById(R.id.fullAddress)

    /**
     * The edit and delete icons are separate views from addressLayout, so each can take its own
     * listener.
     */
    val editAddress:ImageView = itemView.findViewById(R.id.editAddress)
    val deleteAddress:ImageView = itemView.findViewById(R.id.deleteAddress)

    val addressLayout:LinearLayout = itemView.findViewById(R.id.addressLayout)



}
