/*
 * Lists search results. Each row shows only the product's first image, or the placeholder, and its
 * name. A tap opens ProductDetails for that product in frameContainer of the Search fragment's
 * activity and adds it to the back stack. productsArrayList is a var, and getItemCount reads
 * whatever list is current, so a replaced list shows once the adapter is notified.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.fragment.Search
import digital.upbeat.tootee_user.model_classes.Search.Product
import digital.upbeat.tootee_user.view_holder.SearchProductViewHolder

class SearchProductAdapter(
        val context: Context,
        val search: Search,
        var productsArrayList: ArrayList<Product>
) : RecyclerView.Adapter<SearchProductViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchProductViewHolder {
        return SearchProductViewHolder(LayoutInflater.from(context).inflate(R.layout.search_product_item, parent, false))
    }

    override fun getItemCount(): Int {
        return productsArrayList.size
    }

    override fun onBindViewHolder(holder: SearchProductViewHolder, position: Int) {

        // Only the first image is shown; a product with no images shows the placeholder.
        if (productsArrayList[position].images.isNotEmpty())
            search.helperMethods.loadImage(productsArrayList[position].images[0].url,holder.productImage)
        else search.helperMethods.loadImage("",holder.productImage)

        holder.productName.text=productsArrayList[position].name

        holder.productLayout.setOnClickListener {
            //move to Product details
            val productDetails = ProductDetails()
            val bundle = Bundle()
            // The product id is passed to ProductDetails only through the "productId" argument.
            bundle.putString("productId", productsArrayList[position].id)
            productDetails.arguments = bundle
            // The animation pairs cover this transaction and its pop. The "ProductDetails"
            // back-stack entry makes Back return to the search results.
            search.requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .replace(R.id.frameContainer, productDetails).addToBackStack("ProductDetails").commit()
        }

    }
}
