/*
 * Fills a RecyclerView with shop rows from storesArrayList, binding each row from one Data item
 * and using the Home fragment's helperMethods for the image and the rating text. Tapping a row
 * opens ShopDetails with that store's id under "storeId", replacing R.id.frameContainer in Home's
 * activity and adding the swap to the back stack. Because the adapter reads storesArrayList
 * directly, any change to that list must be followed by a notify call, or getItemCount and binding
 * fall out of step.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Home
import digital.upbeat.tootee_user.fragment.ShopDetails
import digital.upbeat.tootee_user.model_classes.Stores.Data
import digital.upbeat.tootee_user.view_holder.ShopsViewHolder

class HomeShopsAdapter(
    val context: Context,
    val home: Home,
    var storesArrayList: ArrayList<Data>
) : RecyclerView.Adapter<ShopsViewHolder>()
{
                                               
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopsViewHolder
    {
       
        val view= LayoutInflater.from(context).inflate(R.layout.home_shops_item,parent,false)
        return ShopsViewHolder(view)
    }


    override fun getItemCount(): Int
    {
        return storesArrayList.size
    }


    override fun onBindViewHolder(holder: ShopsViewHolder, position: Int)
    {
        home.helperMethods.loadImage(storesArrayList[position].image,holder.shopImage)
        holder.shopName.text= storesArrayList[position].store_name
        // Shows the raw average rating, then two spaces, then whatever helperMethods.ratingContent
        // returns for that same rating value.
        holder.avarageRating.text= storesArrayList[position].avarage_rating+"  "+home.helperMethods.ratingContent(storesArrayList[position].avarage_rating)
        // Appends the AED string resource after the service charge, separated by a single space.
        holder.serviceCharge.text= storesArrayList[position].service_charge+" "+context.getString(R.string.aed)
        holder.distance.text= storesArrayList[position].distance

        // Puts " ," only before names after the first appended one: names A, B, C become "A ,B
        // ,C", and an empty sub-category list leaves the text blank.
        val stringBuffer= StringBuffer()
      for (adminCategory in storesArrayList[position].admin_sub_categories)
      {
            if (stringBuffer.toString().length > 0)
            {
                stringBuffer.append(" ,")
            }
            stringBuffer.append(adminCategory.name)
        }
        holder.subCategoryNames.text=stringBuffer.toString()

       holder.shopItemLayout.setOnClickListener {
           val shopDetails= ShopDetails()
           val bundle = Bundle()
           bundle.putString("storeId",storesArrayList[position].id)
           shopDetails.arguments=bundle
           home.requireActivity()
               .supportFragmentManager.beginTransaction()
               .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right,android.R.anim.slide_in_left,android.R.anim.slide_out_right)
               .replace(R.id.frameContainer,shopDetails)
               .addToBackStack("ShopDetails")
               .commit()
       }
    }

    
}
