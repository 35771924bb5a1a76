/*
 * Shows a row of sub-category chips for the Shops fragment and highlights the selected one. The
 * selection is not kept here but in shops.parentSubCategoryId, which each bind compares against
 * the row's id.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Shops
import digital.upbeat.tootee_user.model_classes.ParentSubCategory.SubCategory
import digital.upbeat.tootee_user.view_holder.ParentSubCategoryViewHolder

class ParentSubCategoryAdapter(val context: Context, val shops: Shops, var subCategoriesArrayList: ArrayList<SubCategory>) : RecyclerView.Adapter<ParentSubCategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentSubCategoryViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.parent_sub_category, parent, false)
        return ParentSubCategoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return subCategoriesArrayList.size
    }

    override fun onBindViewHolder(holder: ParentSubCategoryViewHolder, pos: Int) {

        holder.parentSubCategoryName.text = subCategoriesArrayList[pos].name

        // The order of steps matters. The id is stored first so that notifyDataSetChanged rebinds
        // every chip against the new selection and turns the old one grey. Then Shops reloads the
        // stores for that sub-category.
        holder.parentSubCategoryName.setOnClickListener {
            shops.parentSubCategoryId = subCategoriesArrayList[pos].id
            notifyDataSetChanged()
            shops.subCategoryStoresApi()
        }
        // The matching row gets black text on light blue, and all others get warm grey on grey.
        // Both branches set text colour and background, so recycled views do not keep old colours.
        if (shops.parentSubCategoryId == subCategoriesArrayList[pos].id) {
            holder.parentSubCategoryName.setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.parentSubCategoryName.setBackgroundResource(R.drawable.corner_reduce_2dp_light_blue)
        } else {
            holder.parentSubCategoryName.setTextColor(ContextCompat.getColor(context, R.color.warm_grey))
            holder.parentSubCategoryName.setBackgroundResource(R.drawable.corner_reduce_2dp_gray)
        }

    }

}
