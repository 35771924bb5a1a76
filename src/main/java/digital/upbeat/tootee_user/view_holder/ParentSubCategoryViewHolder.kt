/*
 * Holds the single name label of a sub-category row, looked up once when the holder is created.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class ParentSubCategoryViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

    val parentSubCategoryName: TextView = itemView.findViewById(R.id.parentSubCategoryName)
}
