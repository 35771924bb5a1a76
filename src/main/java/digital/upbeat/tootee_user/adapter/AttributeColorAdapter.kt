/*
 * Shows the values of a colour attribute as tinted swatches with names. A tick marks each value
 * whose id equals colorsAttribute.selectedId. A tap stores that value's id in selectedId on the
 * Attribute object itself. It then rebinds every row so the tick moves, and calls
 * ProductDetails.checkProductPriceWithAttribute, which reads the updated selection.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.model_classes.ProductDetails.Attribute
import digital.upbeat.tootee_user.view_holder.AttributeColorViewHolder

class AttributeColorAdapter(
    val context: Context,
    val productDetails: ProductDetails,
    var colorsAttribute: Attribute
)
    : RecyclerView.Adapter<AttributeColorViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AttributeColorViewHolder {
        return AttributeColorViewHolder(LayoutInflater.from(context).inflate(R.layout.attribute_color_item, parent, false))
    }

    override fun getItemCount(): Int {
        return colorsAttribute.values.size
    }

    override fun onBindViewHolder(holder: AttributeColorViewHolder, position: Int) {

        holder.attributeName.text = colorsAttribute.values[position].name

        // code must be a string Color.parseColor accepts, such as "#FF0000". With a null code the
        // tint is cleared.
        if (colorsAttribute.values[position].code != null) {
            holder.colorImage.setColorFilter(
                Color.parseColor(colorsAttribute.values[position].code))
        } else holder.colorImage.clearColorFilter()

        // For example, with selectedId "5" the tick shows only on the swatch whose id is "5". With
        // no match, no swatch is ticked.
        if (colorsAttribute.selectedId == colorsAttribute.values[position].id) {

            holder.tickImage.visibility = View.VISIBLE

        } else {
            holder.tickImage.visibility = View.GONE
        }

        holder.colorLayout.setOnClickListener {

            // The model is updated first, so the rebind and the price check that follow both see
            // the new choice.
            colorsAttribute.selectedId = colorsAttribute.values[position].id
            notifyDataSetChanged()

            productDetails.checkProductPriceWithAttribute()
        }
    }
}
