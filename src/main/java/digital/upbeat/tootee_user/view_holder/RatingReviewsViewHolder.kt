/*
 * Caches the rating-and-date, comment and user name labels of a review row. Each must exist as a
 * TextView in the inflated layout, or construction fails.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class RatingReviewsViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

    val avarageRatingAndDate: TextView = itemView.findViewById(R.id.avarageRatingAndDate)
    val reviewComment: TextView = itemView.findViewById(R.id.reviewComment)
    val userName: TextView = itemView.findViewById(R.id.userName)
}
