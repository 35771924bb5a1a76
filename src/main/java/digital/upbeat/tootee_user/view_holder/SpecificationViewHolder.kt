/*
 * Caches a specification row's name and value labels, both found by id once when the holder is
 * built.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class SpecificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    val specificationName: TextView = itemView.findViewById(R.id.specificationName)
    val specificationValue: TextView = itemView.findViewById(R.id.specificationValue)
}
