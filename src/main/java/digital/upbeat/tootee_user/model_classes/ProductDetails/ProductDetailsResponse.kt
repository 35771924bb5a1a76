/*
 * Pairs one Data payload with status, message and status_code fields.
 */
package digital.upbeat.tootee_user.model_classes.ProductDetails

data class ProductDetailsResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
