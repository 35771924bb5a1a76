/*
 * Shows offer cards from offersArrayList, filling the image through the Offers fragment's
 * helperMethods and building the discount and validity labels from string resources. Tapping a
 * card opens OfferDetails with the offer id under "offerId", the same key that NotificationAdapter
 * uses for offer notifications. The swap replaces R.id.frameContainer and is added to the back
 * stack, so Back returns to the offer list.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.OfferDetails
import digital.upbeat.tootee_user.fragment.Offers
import digital.upbeat.tootee_user.model_classes.Offer.Data
import digital.upbeat.tootee_user.view_holder.OffersViewHolder

class OffersAdapter(
    val context: Context,
    val offers: Offers,
    var offersArrayList: ArrayList<Data>
) : RecyclerView.Adapter<OffersViewHolder>()
{
                                               
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OffersViewHolder
    {
       
        val view= LayoutInflater.from(context).inflate(R.layout.offer_item,parent,false)
        return OffersViewHolder(view)
    }


    override fun getItemCount(): Int
    {
        return offersArrayList.size
    }


    override fun onBindViewHolder(holder: OffersViewHolder, position: Int)
    {
        offers.helperMethods.loadImage(offersArrayList[position].image,holder.offerImage)

        holder.offerName.text= offersArrayList[position].name
        // The label is built from the discount resource, " : ", the percentage and " %": a
        // discount_percentege of "20" gives the resource text followed by " : 20 %".
        holder.offerPercentage.text= context.getString(R.string.discount)+" : "+ offersArrayList[position].discount_percentege+" %"
        // end_date is shown exactly as received, after the offer_valid resource text and " : ".
        holder.endDate.text= context.getString(R.string.offer_valid)+" : "+offersArrayList[position].end_date

        holder.offerLayout.setOnClickListener {
            val offerDetails= OfferDetails()
            val bundle = Bundle()
            bundle.putString("offerId",offersArrayList[position].id)
            offerDetails.arguments=bundle
            offers.requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right,android.R.anim.slide_in_left,android.R.anim.slide_out_right)
                .replace(R.id.frameContainer,offerDetails)
                .addToBackStack("OfferDetails")
                .commit()
        }
    }

    
}
