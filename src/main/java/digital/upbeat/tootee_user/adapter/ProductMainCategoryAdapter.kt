/*
 * Shows a shop's main category tabs for ShopDetails and marks the selected one. The selected id is
 * kept in shopDetails.mainCategoryId, and each bind compares against it.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.ShopDetails
import digital.upbeat.tootee_user.model_classes.StoreDetails.MainCategory
import digital.upbeat.tootee_user.view_holder.ProductMainCategoryViewHolder

class ProductMainCategoryAdapter(val context: Context, val shopDetails: ShopDetails, val mainCategoriesArrayList: ArrayList<MainCategory>) : RecyclerView.Adapter<ProductMainCategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductMainCategoryViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.product_main_category_item, parent, false)
        return ProductMainCategoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mainCategoriesArrayList.size
    }

    override fun onBindViewHolder(holder: ProductMainCategoryViewHolder, pos: Int) {

        // Tapping a tab stores its id and rebinds all tabs so only the new one shows the
        // indicator. It then asks ShopDetails to fetch that category's subcategories.
        holder.mainCategoryLayout.setOnClickListener {
            shopDetails.mainCategoryId = mainCategoriesArrayList[pos].id
            notifyDataSetChanged()
            shopDetails.storeSubcategoryApi()
        }

        holder.categoryName.text = mainCategoriesArrayList[pos].name

        // The selected tab gets black text and a visible indicator. Other tabs get warm grey text
        // and an INVISIBLE indicator, which keeps its space so the layout does not shift between
        // selected and unselected tabs.
        if (mainCategoriesArrayList[pos].id == shopDetails.mainCategoryId) {
            holder.categoryName.setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.indicator.visibility = View.VISIBLE
        } else {
            holder.categoryName.setTextColor(ContextCompat.getColor(context, R.color.warm_grey))
            holder.indicator.visibility = View.INVISIBLE
        }
    }
}
