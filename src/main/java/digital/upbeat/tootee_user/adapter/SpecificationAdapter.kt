/*
 * Lists product specifications as name and value rows for the product details screen. Each row
 * takes the Attribute at its position: its name fills the name field, and the first entry of its
 * values list fills the value field. The row count is the size of specificationArrayList. Clearing
 * the value when the list is empty matters because a recycled holder would otherwise keep the
 * previous row's value.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.model_classes.ProductDetails.Attribute
import digital.upbeat.tootee_user.view_holder.SpecificationViewHolder

class SpecificationAdapter(
    val context: Context,
    val productDetails: ProductDetails,
    val specificationArrayList: ArrayList<Attribute>
) : RecyclerView.Adapter<SpecificationViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecificationViewHolder {
        return SpecificationViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.specification_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: SpecificationViewHolder, position: Int) {
        holder.specificationName.text = specificationArrayList[position].name
        // Only values[0] is shown; when there are no values the text is cleared.
        if (!specificationArrayList[position].values.isEmpty()) {
            holder.specificationValue.text = specificationArrayList[position].values[0].name
        } else holder.specificationValue.text = ""
    }

    override fun getItemCount(): Int {
        return specificationArrayList.size
    }
}
