/*
 * Shows a store's reviews, one row per Review. Each row holds the rate with its rating text and
 * the date, the reviewer's name and the review text. The rating text comes from the RatingReviews
 * fragment's helperMethods, and rows have no click handling.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.RatingReviews
import digital.upbeat.tootee_user.model_classes.StoreReviews.Review
import digital.upbeat.tootee_user.view_holder.RatingReviewsViewHolder

class RatingReviewsAdapter(
        val context: Context,
        val ratingReviews: RatingReviews,
        val reviewsArrayList: ArrayList<Review>) : RecyclerView.Adapter<RatingReviewsViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RatingReviewsViewHolder {
        return RatingReviewsViewHolder(LayoutInflater.from(context).inflate(R.layout.rating_reviews_item, parent, false))
    }

    override fun getItemCount(): Int {
        return reviewsArrayList.size
    }

    override fun onBindViewHolder(holder: RatingReviewsViewHolder, position: Int) {
        // The line is built as rate, a space, the helper's rating text, then the date in spaced
        // parentheses. For example, rate 4 gives "4 ", then ratingContent(4), then " ( ", the date
        // and " )".
        holder.avarageRatingAndDate.text=reviewsArrayList[position].rate.toString()+
                " "+ratingReviews.helperMethods.ratingContent(reviewsArrayList[position].rate) +
                " ( "+reviewsArrayList[position].date+" )"
        holder.userName.text=reviewsArrayList[position].user_name
        holder.reviewComment.text=reviewsArrayList[position].review
    }
}
