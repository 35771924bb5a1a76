/*
 * Holds a store's reviews list with its average rating and count, both typed as String.
 */
package digital.upbeat.tootee_user.model_classes.StoreReviews

data class Data(
    val avarage_rating: String,
    val count: String,
    val reviews: ArrayList<Review>
)
