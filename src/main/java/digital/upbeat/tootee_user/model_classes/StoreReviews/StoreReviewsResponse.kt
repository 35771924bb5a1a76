/*
 * Wraps the reviews Data payload with a message, a boolean status and a status-code string.
 */
package digital.upbeat.tootee_user.model_classes.StoreReviews

data class StoreReviewsResponse(
    val `data`: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
