/*
 * Lists products returned by a filter, with the same row layout and the same tap-to-details
 * navigation as the sub-category product list. It differs in the model it reads:
 * FilterProductList.Data entries, with the price taken from price rather than regular_price. Image
 * loading and rating text go through the ShopDetails fragment's helperMethods.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.fragment.ShopDetails
import digital.upbeat.tootee_user.model_classes.FilterProductList.Data
import digital.upbeat.tootee_user.view_holder.ProductsFilterViewHolder

class ProductsFilterAdapter(
        val context: Context,
        val shopDetails: ShopDetails,
        val productsArrayList: ArrayList<Data>
) : RecyclerView.Adapter<ProductsFilterViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsFilterViewHolder {
        return ProductsFilterViewHolder(LayoutInflater.from(context).inflate(R.layout.product_item, parent, false))
    }

    override fun getItemCount(): Int {
        return productsArrayList.size
    }


    override fun onBindViewHolder(holder: ProductsFilterViewHolder, position: Int) {

        // Filter results hold the URL in images[0].image, not url; with no images, the
        // placeholder shows.
        if (productsArrayList[position].images.isNotEmpty())
            shopDetails.helperMethods.loadImage(productsArrayList[position].images[0].image,holder.productImage)
        else shopDetails.helperMethods.loadImage("",holder.productImage)

        holder.productName.text=productsArrayList[position].name
        holder.productDescription.text=productsArrayList[position].description
        // The rating and the helper's text are joined by two spaces. For example, 3.0 shows "3.0",
        // two spaces, then ratingContent(3.0).
        holder.avarageRating.text=productsArrayList[position].avarage_rating.toString()+
                "  "+shopDetails.helperMethods.ratingContent(productsArrayList[position].avarage_rating)
        // This uses the price field of the filter result, followed by one space and the
        // R.string.aed text.
        holder.productPrice.text=productsArrayList[position].price.toString()+
                " "+context.getString(R.string.aed)

        holder.productLayout.setOnClickListener {
            //move to Product details
            val productDetails = ProductDetails()
            val bundle = Bundle()
            // ProductDetails receives only the product id, under the "productId" argument key.
            bundle.putString("productId", productsArrayList[position].id)
            productDetails.arguments = bundle
            // The transaction goes through the ShopDetails fragment's activity. It replaces
            // frameContainer with custom enter, exit and pop animations and adds a
            // "ProductDetails" back-stack entry so Back returns to the filtered list.
            shopDetails.requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .replace(R.id.frameContainer, productDetails).addToBackStack("ProductDetails").commit()
        }

    }
}
