/*
 * Lists the user's favorite products and hands taps back to the Favorites fragment. Binding fills
 * the image, name, price and description from the Product at its position. Tapping the favorite
 * icon calls the fragment's favorite API with the product id. Tapping the row swaps ProductDetails
 * into frameContainer, passing the id as the productId argument.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Favorites
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.model_classes.FavoriteList.Product
import digital.upbeat.tootee_user.view_holder.FavoriteProductViewHolder
import java.util.ArrayList

/**
 * productsArrayList defaults to an empty list, so the adapter can be built before any data arrives
 * and shows no rows until then.
 */
public class FavoriteProductAdapter(val context: Context, val favorites: Favorites, var productsArrayList: ArrayList<Product> = ArrayList()) : RecyclerView.Adapter<FavoriteProductViewHolder>() {

    override fun getItemCount(): Int {
        return productsArrayList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteProductViewHolder {

        val view: View = LayoutInflater.from(context).inflate(R.layout.favorite_product_item, parent, false)
        return FavoriteProductViewHolder(view)

    }


    override fun onBindViewHolder(holder: FavoriteProductViewHolder, position: Int) {


        // Only the first image is shown, and a product with no images shows the placeholder.
        if (!productsArrayList.get(position).images.isEmpty())
            favorites.helperMethods.loadImage(productsArrayList[position].images.get(0).url, holder.productImage)
        else favorites.helperMethods.loadImage("", holder.productImage)


        holder.productName.setText(productsArrayList[position].name)
        // The price string is followed by a space and then the aed string resource, so a price of
        // 25 shows as 25 followed by that label.
        holder.productPrice.setText(productsArrayList[position].price+" "+context.getString(R.string.aed))
        holder.productDescription.setText(productsArrayList[position].description)


        // favorite icon clicking
        holder.favoriteIcon.setOnClickListener(View.OnClickListener {
            // this api call will add or remove this product as favorite
            favorites.addProductToFavoriteApi(productsArrayList[position].id)

        })

        holder.productLayout.setOnClickListener(View.OnClickListener {

            val productDetails: ProductDetails = ProductDetails()
            val bundle: Bundle = Bundle()
            bundle.putString("productId", productsArrayList[position].id)
            productDetails.arguments = bundle
            // The first two animations run when ProductDetails replaces this screen, and the last
            // two run when back pops it. addToBackStack makes back return to the favorites list.
            favorites.requireActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.frameContainer, productDetails).addToBackStack("ProductDetails").commit()


        })


    }
}
