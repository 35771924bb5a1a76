/*
 * Lists store search results as rows showing an image and a name, and opens the store's detail
 * screen when a row is tapped. onCreateViewHolder inflates a search_store_item row,
 * onBindViewHolder fills it from storesArrayList and attaches the tap handler, and getItemCount
 * ties the row count to that same list. Image loading goes through the helperMethods of the passed
 * Search fragment, which also supplies the activity whose fragment manager performs the
 * navigation.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Search
import digital.upbeat.tootee_user.fragment.ShopDetails
import digital.upbeat.tootee_user.model_classes.Search.Store
import digital.upbeat.tootee_user.view_holder.SearchStoreViewHolder

class SearchStoreAdapter(
    val context: Context,
    val search: Search,
    var storesArrayList: ArrayList<Store>
) : RecyclerView.Adapter<SearchStoreViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchStoreViewHolder {
        return SearchStoreViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.search_store_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: SearchStoreViewHolder, position: Int) {
        //loading shop image
        search.helperMethods.loadImage(
            storesArrayList[position].image,
            holder.shopImage
        )
        holder.shopName.text = storesArrayList[position].name

        //when an shop is clicked
        holder.shopItemLayout.setOnClickListener {
            // The store id travels under the "storeId" key in the argument bundle, so ShopDetails
            // has to read that same key.
            val shopDetailsFragment = ShopDetails()
            val bundle = Bundle()
            bundle.putString("storeId", storesArrayList[position].id)
            shopDetailsFragment.arguments = bundle

            // Replacing frameContainer and adding the transaction to the back stack under
            // "ShopDetails" lets Back return to the search results.
            search.requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(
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
