/*
 * Holds a titled group whose nested attributeRecycler lists that group's entries. That inner list
 * needs its own adapter and layout manager.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class AttributeMainViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)  {
    val attributeMainName: TextView = itemView.findViewById(R.id.attributeMainName)
    val attributeRecycler: RecyclerView = itemView.findViewById(R.id.attributeRecycler)

}
