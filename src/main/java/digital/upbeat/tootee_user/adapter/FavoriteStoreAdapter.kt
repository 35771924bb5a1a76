/*
 * Lists the user's favorite stores, each row showing an image, name, sub-category line, average
 * rating with a text label, service charge and distance. Tapping the icon calls the Favorites
 * fragment's addToFavoriteApi with the store id. Tapping the row opens ShopDetails in
 * frameContainer with the id under the storeId key and pushes it on the back stack, so back
 * returns here.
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
import digital.upbeat.tootee_user.fragment.ShopDetails
import digital.upbeat.tootee_user.model_classes.FavoriteList.Store
import digital.upbeat.tootee_user.view_holder.FavoriteStoreViewHolder
import java.util.ArrayList

public class FavoriteStoreAdapter(val context: Context, val favorites: Favorites, var storesArrayList: ArrayList<Store>) : RecyclerView.Adapter<FavoriteStoreViewHolder>() {
    override fun getItemCount(): Int {
        return storesArrayList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteStoreViewHolder {

        val view: View = LayoutInflater.from(context).inflate(R.layout.favorite_store_item, parent, false)
        return FavoriteStoreViewHolder(view)

    }


    override fun onBindViewHolder(holder: FavoriteStoreViewHolder, position: Int) {


        favorites.helperMethods.loadImage(storesArrayList[position].image, holder.shopImage)
        holder.storeName.setText(storesArrayList[position].name)
        // Joins the names of the store's admin_sub_categories with the separator only between
        // names. For Pizza and Burgers, the first pass sees an empty buffer and appends Pizza; the
        // second sees text and appends the separator then Burgers, giving "Pizza ,Burgers". A
        // store with no categories leaves the line empty.
        val stringBuffer: StringBuffer = StringBuffer()
        for (item in storesArrayList[position].admin_sub_categories) {
            if (stringBuffer.toString().length > 0)
                stringBuffer.append(" ,")

            stringBuffer.append(item.name)

        }
        holder.storeDescription.setText(stringBuffer.toString())
        // The rating number is shown followed by the text that ratingContent returns for that same
        // value.
        holder.avarageRating.setText(storesArrayList[position].avarage_rating + " " + favorites.helperMethods.ratingContent(storesArrayList[position].avarage_rating))
        holder.serviceCharge.setText(storesArrayList[position].service_charge)
        holder.distance.setText(storesArrayList[position].distance)


        // favorite icon clicking
        holder.favoriteIcon.setOnClickListener(View.OnClickListener {
            // this api call will add or remove this shop as favorite
            favorites.addToFavoriteApi(storesArrayList[position].id)
        })


        // shop item clicking
        holder.shopItemLayout.setOnClickListener(View.OnClickListener {


            val shopDetails: ShopDetails = ShopDetails()
            val bundle: Bundle = Bundle()
            bundle.putString("storeId", storesArrayList[position].id)
            shopDetails.arguments = bundle
            // The forward move uses the two custom animations, and the platform slide animations
            // play when back pops ShopDetails.
            favorites.requireActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.frameContainer, shopDetails).addToBackStack("ShopDetails").commit()


        })


    }
}
