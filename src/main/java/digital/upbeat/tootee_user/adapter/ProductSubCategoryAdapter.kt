/*
 * Lists product sub-categories, each as a row with the sub-category name above a nested vertical
 * list of its products. The nested list gets its own ProductsAdapter, and the ShopDetails fragment
 * is passed down so product rows can use its helpers and navigate from it.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.ShopDetails
import digital.upbeat.tootee_user.model_classes.ProductList.SubCategory
import digital.upbeat.tootee_user.view_holder.ProductSubCategoryViewHolder

class ProductSubCategoryAdapter(
        val context: Context,
        val shopDetails: ShopDetails,
        var subCategoriesArrayList: ArrayList<SubCategory>
) : RecyclerView.Adapter<ProductSubCategoryViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductSubCategoryViewHolder {
        return ProductSubCategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.product_sub_category_item, parent, false))
    }

    override fun getItemCount(): Int {
        return subCategoriesArrayList.size
    }


    override fun onBindViewHolder(holder: ProductSubCategoryViewHolder, position: Int) {

        holder.subCategoryName.text=subCategoriesArrayList[position].name

        // A holder may be recycled from another sub-category. So each bind clears the nested
        // list's child views and sets a fresh layout manager and adapter for this position's
        // products.
        holder.productsRecycler.setHasFixedSize(true)
        holder.productsRecycler.removeAllViews()
        holder.productsRecycler.layoutManager=LinearLayoutManager(context)
        holder.productsRecycler.adapter=ProductsAdapter(context,shopDetails,subCategoriesArrayList[position].products)

    }
}
