/*
 * Holds the image, name, percentage, end-date and container views of one offer row. All are found
 * once at construction.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class OffersViewHolder (itemView: View) :RecyclerView.ViewHolder(itemView){
    val offerImage:ImageView= itemView.findViewById(R.id.offerImage)
    val offerName:TextView= itemView.findViewById(R.id.offerName)
    val offerPercentage:TextView= itemView.findViewById(R.id.offerPercentage)
    val endDate:TextView= itemView.findViewById(R.id.endDate)
    val offerLayout:LinearLayout = itemView.findViewById(R.id.offerLayout)


}
