/*
 * Shows the stores list with image, name, rating, service charge, distance and sub-category names,
 * and navigates to a store's details on tap. Each row is bound from the Data entry at its position
 * in storesArrayList, whose size is also the row count. Image loading and rating text both come
 * from the Shops fragment's helperMethods, and that fragment's activity hosts the fragment
 * transaction.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.ShopDetails
import digital.upbeat.tootee_user.fragment.Shops
import digital.upbeat.tootee_user.model_classes.Stores.Data
import digital.upbeat.tootee_user.view_holder.ShopsViewHolder

class ShopsAdapter(
    val context: Context,
    val shops: Shops,
    var storesArrayList: ArrayList<Data>
) : RecyclerView.Adapter<ShopsViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopsViewHolder {
        return ShopsViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.shops_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ShopsViewHolder, position: Int) {
        //loading shop image
        shops.helperMethods.loadImage(
            storesArrayList[position].image,
            holder.shopImage
        )
        holder.shopName.text = storesArrayList[position].store_name
        // The rating string comes first, then two spaces, then whatever ratingContent returns for
        // that same rating string.
        holder.avarageRating.text =
            storesArrayList[position].avarage_rating + "  " + shops.helperMethods.ratingContent(
                storesArrayList[position].avarage_rating
            )
        // The service charge string is followed by one space and the aed string resource.
        holder.serviceCharge.text =
            storesArrayList[position].service_charge + " " + context.getString(R.string.aed)
        holder.distance.text = storesArrayList[position].distance
        // Joins sub-category names with " ," and adds the separator only once the buffer is
        // non-empty, so names A, B, C give "A ,B ,C" and an empty list leaves the label blank.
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
            bundle.putString("storeId", storesArrayList[position].id)
            shopDetailsFragment.arguments = bundle
            // The back-stack entry named "ShopDetails" means Back returns to this list after the
            // details screen replaces frameContainer.
            shops.requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.sliding_in_left,
                R.anim.sliding_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            ).replace(R.id.frameContainer, shopDetailsFragment).addToBackStack("ShopDetails")
                .commit()
        }
    }

    override fun getItemCount(): Int {
        return storesArrayList.size
    }
}
