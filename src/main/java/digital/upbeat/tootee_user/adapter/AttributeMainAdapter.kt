/*
 * Lists each product attribute by name, with a horizontal nested list of its values. Each row gets
 * a new AttributeAdapter that holds the whole attribute list and this row's position, so
 * selections are read and written on the shared Attribute objects. ProductDetails is passed
 * through so a tap in any nested list can trigger a price recheck.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.model_classes.ProductDetails.Attribute
import digital.upbeat.tootee_user.view_holder.AttributeMainViewHolder

import java.util.ArrayList

class AttributeMainAdapter(
    val context: Context,
    val productDetails: ProductDetails,
    val attributeArrayList: ArrayList<Attribute>
)
    : RecyclerView.Adapter<AttributeMainViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AttributeMainViewHolder {
        return AttributeMainViewHolder(LayoutInflater.from(context).inflate(R.layout.attribute_main_item, parent, false))
    }

    override fun getItemCount(): Int {
        return attributeArrayList.size
    }

    override fun onBindViewHolder(
        holder: AttributeMainViewHolder,
        position: Int
    ) {

        holder.attributeMainName.text = attributeArrayList[position].name

        holder.attributeRecycler.setHasFixedSize(true)
        // The old child views are cleared and a new layout manager and adapter are set on every
        // bind. This keeps a recycled row from showing the values of the attribute it held before.
        holder.attributeRecycler.removeAllViews()
        holder.attributeRecycler.layoutManager = LinearLayoutManager(context,
            RecyclerView.HORIZONTAL, false)
        holder.attributeRecycler.adapter = AttributeAdapter(context,
            productDetails, attributeArrayList, position)

    }
}
