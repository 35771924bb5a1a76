/*
 * Lists the products of one sub-category. Each row shows the first image, name, description,
 * average rating with its rating text, and regular price. A tap replaces frameContainer in the
 * hosting activity with a ProductDetails fragment for that product and puts the step on the back
 * stack. Image loading and rating text come from the ShopDetails fragment's helperMethods.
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
import digital.upbeat.tootee_user.model_classes.ProductList.Product
import digital.upbeat.tootee_user.view_holder.ProductsViewHolder

class ProductsAdapter(
        val context: Context,
        val shopDetails: ShopDetails,
        val productsArrayList: ArrayList<Product>
) : RecyclerView.Adapter<ProductsViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsViewHolder {
        return ProductsViewHolder(LayoutInflater.from(context).inflate(R.layout.product_item, parent, false))
    }

    override fun getItemCount(): Int {
        return productsArrayList.size
    }


    override fun onBindViewHolder(holder: ProductsViewHolder, position: Int) {

        // Only the first image is shown; a product with no images shows the placeholder.
        if (productsArrayList[position].images.isNotEmpty())
            shopDetails.helperMethods.loadImage(productsArrayList[position].images[0].url,holder.productImage)
        else shopDetails.helperMethods.loadImage("",holder.productImage)

        holder.productName.text=productsArrayList[position].name
        holder.productDescription.text=productsArrayList[position].description
        // The number and the helper's text are joined by two spaces. For example, a rating of 4.5
        // shows "4.5", two spaces, then whatever ratingContent(4.5) returns.
        holder.avarageRating.text=productsArrayList[position].avarage_rating.toString()+
                "  "+shopDetails.helperMethods.ratingContent(productsArrayList[position].avarage_rating)
        // The price comes from regular_price and is followed by one space and the R.string.aed
        // text. For example, 25.0 shows as "25.0 " followed by that string.
        holder.productPrice.text=productsArrayList[position].regular_price.toString()+
                " "+context.getString(R.string.aed)

        holder.productLayout.setOnClickListener {
            //move to Product details
            val productDetails = ProductDetails()
            val bundle = Bundle()
            // The product is identified to the new fragment only through the "productId" string
            // argument.
            bundle.putString("productId", productsArrayList[position].id)
            productDetails.arguments = bundle
            // The first animation pair plays when this transaction runs and the second when it is
            // popped. addToBackStack makes Back return to this list.
            shopDetails.requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .replace(R.id.frameContainer, productDetails).addToBackStack("ProductDetails").commit()
        }

    }
}
