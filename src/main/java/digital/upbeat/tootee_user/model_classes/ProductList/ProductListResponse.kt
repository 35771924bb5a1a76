/*
 * Wraps a category Data payload together with a message, a boolean status and a status code.
 */
package digital.upbeat.tootee_user.model_classes.ProductList

data class ProductListResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
