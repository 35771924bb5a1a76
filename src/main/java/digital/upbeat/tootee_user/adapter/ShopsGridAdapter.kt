/*
 * Binds the same store fields as the list layout into a grid cell and opens store details on tap,
 * for use under either the Shops or the AllShops fragment. Unlike the other store adapters, it
 * builds its own HelperMethods from the context for images and rating text, so binding does not go
 * through a host fragment. Both host fragments are nullable and are consulted only in the tap
 * handler, to reach the activity whose fragment manager performs the navigation.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.AllShops
import digital.upbeat.tootee_user.fragment.ShopDetails
import digital.upbeat.tootee_user.fragment.Shops
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.model_classes.Stores.Data
import digital.upbeat.tootee_user.view_holder.ShopsGridViewHolder

class ShopsGridAdapter(
    val context: Context,
    val shops: Shops?,
    val allShops: AllShops?,
    var storesArrayList: ArrayList<Data>
) : RecyclerView.Adapter<ShopsGridViewHolder>() {
    /**
     * Created once per adapter and shared by every bind.
     */
    val helperMethods = HelperMethods(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopsGridViewHolder {
        return ShopsGridViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.shops_grid_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ShopsGridViewHolder, position: Int) {
        //loading shop image
        helperMethods.loadImage(
            storesArrayList[position].image,
            holder.shopImage
        )
        holder.shopName.text = storesArrayList[position].store_name
        // The rating string, then two spaces, then ratingContent's text for the same rating.
        holder.avarageRating.text =
            storesArrayList[position].avarage_rating + "  " + helperMethods.ratingContent(
                storesArrayList[position].avarage_rating
            )
        holder.serviceCharge.text =
            storesArrayList[position].service_charge + " " + context.getString(R.string.aed)
        holder.distance.text = storesArrayList[position].distance
        // Sub-categories "X" and "Y" become "X ,Y", and a store with none gets an empty label.
        val stringBuffer = StringBuffer()
        for (subCategory in storesArrayList[position].admin_sub_categories) {
            if (stringBuffer.toString().length > 0) {
                stringBuffer.append(" ,")
            }
            stringBuffer.append(subCategory.name)
        }
        holder.subCategoryNames.text = stringBuffer.toString()

        //when an shop is clicked
        holder.shopItemLayout.setOnClickListener {
            val shopDetailsFragment = ShopDetails()
            val bundle = Bundle()
            // ShopDetails receives the store id under the "storeId" key.
            bundle.putString("storeId", storesArrayList[position].id)
            shopDetailsFragment.arguments = bundle
            // The two null checks are independent, so each non-null host runs its own replace
            // transaction with the same fragment, and with both null a tap does nothing.
            if (shops != null) {
                shops.requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.sliding_in_left,
                        R.anim.sliding_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                    ).replace(R.id.frameContainer, shopDetailsFragment)
                    .addToBackStack("ShopDetails")
                    .commit()
            }
            if (allShops != null) {
                allShops.requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.sliding_in_left,
                        R.anim.sliding_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                    ).replace(R.id.frameContainer, shopDetailsFragment)
                    .addToBackStack("ShopDetails")
                    .commit()
            }
        }
    }

    override fun getItemCount(): Int {
        return storesArrayList.size
    }
}
