/*
 * Represents one review; its rate, date and id are all typed as String.
 */
package digital.upbeat.tootee_user.model_classes.StoreReviews

data class Review(
    val date: String,
    val id: String,
    val rate: String,
    val review: String,
    val user_name: String
)
