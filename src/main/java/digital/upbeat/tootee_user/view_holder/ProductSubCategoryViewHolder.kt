/*
 * Caches a sub-category row's title and a nested RecyclerView for products, so each row carries
 * its own inner list.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class ProductSubCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val subCategoryName: TextView = itemView.findViewById(R.id.subCategoryName)

    val productsRecycler: RecyclerView = itemView.findViewById(R.id.productsRecycler)
}
