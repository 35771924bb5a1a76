/*
 * Wraps cart details with a message, a success flag and a status code held as text.
 */
package digital.upbeat.tootee_user.model_classes.CartDetails

data class CartDetailsResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
