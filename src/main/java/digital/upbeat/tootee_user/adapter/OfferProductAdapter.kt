/*
 * Lists the products attached to an offer inside the OfferDetails fragment, showing each product's
 * first image, name and description. Tapping a row opens ProductDetails with the product id under
 * "productId", replacing R.id.frameContainer and adding the swap to the back stack. The list
 * defaults to empty, so the adapter shows no rows until productsArrayList is set and the adapter
 * is notified.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.OfferDetails
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.model_classes.OfferDetails.SpecificProduct
import digital.upbeat.tootee_user.view_holder.OfferProductViewHolder

class OfferProductAdapter(
    val context: Context,
    val offerDetails: OfferDetails,
    var productsArrayList: ArrayList<SpecificProduct> = ArrayList()
) : RecyclerView.Adapter<OfferProductViewHolder>()
{
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferProductViewHolder
    {
        val view= LayoutInflater.from(context).inflate(R.layout.offer_product_item,parent,false)
        return OfferProductViewHolder(view)
    }


    override fun getItemCount(): Int
    {
        return productsArrayList.size
    }


    override fun onBindViewHolder(holder: OfferProductViewHolder, position: Int)
    {
        // Only images[0] is loaded. Checking isNotEmpty first keeps a product with no images from
        // throwing an index error, and for such a product no load call is made for this row.
        if(productsArrayList[position].images.isNotEmpty())
        {
            offerDetails.helperMethods.loadImage(productsArrayList[position].images[0].image,holder.productImage)
        }

        holder.productName.text= productsArrayList[position].name
        holder.productDescription.text= productsArrayList[position].description

        holder. productLayout.setOnClickListener {
            val productDetails= ProductDetails()
            val bundle = Bundle()
            // Uses the product's own id, not the offer id, so ProductDetails loads the single
            // tapped product.
            bundle.putString("productId",productsArrayList[position].id)
            productDetails.arguments= bundle
            offerDetails.requireActivity()
                .supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.frameContainer, productDetails)
                .addToBackStack("ProductDetails")
                .commit()
        }
    }

    
}
