/*
 * Binds notification rows (title, message, date_time) from notificationArrayList and turns each
 * tap into navigation chosen by the item's type string. Product, offer, order and store
 * notifications open their matching details fragment, passing type_id as an argument. They replace
 * R.id.frameContainer in the Notifications fragment's activity with a back-stack entry so that
 * Back returns to this list. Dashboard notifications open their url through the fragment's
 * helperMethods instead. The list is read directly by index, so changes to it must be followed by
 * a notify call to the adapter.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Notifications
import digital.upbeat.tootee_user.fragment.OfferDetails
import digital.upbeat.tootee_user.fragment.OrderDetails
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.fragment.ShopDetails
import digital.upbeat.tootee_user.model_classes.NotificationList.Data
import digital.upbeat.tootee_user.view_holder.NotificationViewHolder

class NotificationAdapter(
    val context: Context,
    val notifications: Notifications,
    var notificationArrayList: ArrayList<Data>
) : RecyclerView.Adapter<NotificationViewHolder>()
{
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder
    {
        val view= LayoutInflater.from(context).inflate(R.layout.notification_item,parent,false)
        return NotificationViewHolder(view)
    }


    override fun getItemCount(): Int
    {
        return notificationArrayList.size
    }


    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int)
    {
        holder.title.text= notificationArrayList[position].title
        holder.message.text= notificationArrayList[position].message
        holder.dateTime.text= notificationArrayList[position].date_time

        holder.notificationLayout.setOnClickListener {
           // Matches the type string exactly. Each fragment-opening branch puts type_id under a
           // key named for its screen (productId, offerId, orderId, storeId). Any other type
           // value, including a differently cased one, matches no branch, so the tap does nothing.
           when(notificationArrayList[position].type)
           {
               "product"->{
                   val productDetails= ProductDetails()
                   val bundle = Bundle()
                   bundle.putString("productId",notificationArrayList[position].type_id)
                   productDetails.arguments=bundle
                   // The four animations are enter and exit for this replace, then pop-enter and
                   // pop-exit, which play when Back reverses it; the back-stack name matches the
                   // fragment opened.
                   notifications.requireActivity().supportFragmentManager.beginTransaction()
                       .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                       .replace(R.id.frameContainer, productDetails)
                       .addToBackStack("ProductDetails")
                       .commit()
               }
               "offer"->{
                   val offerDetails= OfferDetails()
                   val bundle = Bundle()
                   bundle.putString("offerId",notificationArrayList[position].type_id)
                   offerDetails.arguments=bundle
                   notifications.requireActivity().supportFragmentManager.beginTransaction()
                       .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right,android.R.anim.slide_in_left,android.R.anim.slide_out_right)
                       .replace(R.id.frameContainer,offerDetails)
                       .addToBackStack("OfferDetails")
                       .commit()
               }
               "dashboard"->{
                   // Dashboard items use url rather than type_id. An empty url makes the tap do
                   // nothing; otherwise the url is handed to helperMethods.launchUrl.
                   if(notificationArrayList[position].url.isNotEmpty())
                   {
                       notifications.helperMethods.launchUrl(notificationArrayList[position].url)
                   }
               }
               "order"->{
                   val orderDetails= OrderDetails()
                   val bundle = Bundle()
                   bundle.putString("orderId",notificationArrayList[position].type_id)
                   orderDetails.arguments=bundle
                   notifications.requireActivity().supportFragmentManager.beginTransaction()
                       .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right,android.R.anim.slide_in_left,android.R.anim.slide_out_right)
                       .replace(R.id.frameContainer,orderDetails)
                       .addToBackStack("OrderDetails")
                       .commit()
               }
               "store"->{
                   val shopDetails= ShopDetails()
                   val bundle = Bundle()
                   bundle.putString("storeId",notificationArrayList[position].type_id)
                   shopDetails.arguments=bundle
                   notifications.requireActivity().supportFragmentManager.beginTransaction()
                       .setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right,android.R.anim.slide_in_left,android.R.anim.slide_out_right)
                       .replace(R.id.frameContainer,shopDetails)
                       .addToBackStack("ShopDetails")
                       .commit()
               }
           }
        }
    }
}
