/*
 * Holds only the attributeName label. It is found once when the holder is built.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class AttributeViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)  {
    val attributeName:TextView = itemView.findViewById(R.id.attributeName)
}
