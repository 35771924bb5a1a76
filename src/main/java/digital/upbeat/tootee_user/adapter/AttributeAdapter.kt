/*
 * Lists the values of one product attribute as selectable chips; attributePosition picks that
 * attribute from a list shared with AttributeMainAdapter. The selection is stored in the model as
 * that attribute's selectedId, not in the adapter. A tap writes the tapped value's id there,
 * rebinds every chip to move the highlight, and then asks ProductDetails to recheck the price,
 * which by then sees the new selection.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.model_classes.ProductDetails.Attribute
import digital.upbeat.tootee_user.view_holder.AttributeViewHolder

import java.util.ArrayList

/**
 * attributePosition must be a valid index into attributeArrayList, because every method reads
 * through it.
 */
class AttributeAdapter(
    val context: Context,
    val productDetails: ProductDetails,
    private val attributeArrayList: ArrayList<Attribute>,
    val attributePosition: Int
)
    : RecyclerView.Adapter<AttributeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttributeViewHolder {
        return AttributeViewHolder(LayoutInflater.from(context).inflate(R.layout.attribute_item, parent, false))
    }

    override fun getItemCount(): Int {
        // This counts the values of the one attribute at attributePosition, not the number of
        // attributes.
        return attributeArrayList[attributePosition].values.size
    }

    override fun onBindViewHolder(holder: AttributeViewHolder, position: Int) {

        holder.attributeName.text = attributeArrayList[attributePosition].values[position].name

        // For example, with selectedId "7" the value whose id is "7" gets black text on the light
        // blue background, and the rest get warm grey on grey. If no id matches, no chip is
        // highlighted.
        if (attributeArrayList[attributePosition].selectedId==
            attributeArrayList[attributePosition].values[position].id) {
            holder.attributeName.setTextColor(
                ContextCompat.getColor(
                    context, R.color.black))
            holder.attributeName.setBackgroundResource(
                R.drawable.corner_reduce_2dp_light_blue)
        } else {
            holder.attributeName.setTextColor(
                ContextCompat.getColor(
                    context, R.color.warm_grey))
            holder.attributeName.setBackgroundResource(
                R.drawable.corner_reduce_2dp_gray)
        }

        holder.attributeName.setOnClickListener {
            // selectedId is set before the redraw and the price check, so both read the new value.
            attributeArrayList[attributePosition].selectedId =
                attributeArrayList[attributePosition].values[position].id
            notifyDataSetChanged()

            productDetails.checkProductPriceWithAttribute()

        }

    }
}
