/*
 * Describes one attribute option; code is its only nullable field, and all others are non-null.
 */
package digital.upbeat.tootee_user.model_classes.ProductDetails

data class Value(
    val description: String,
    val id: String,
    val name: String,
    val code: String?,
    val price: String,
    val quantity: String,
    val images: ArrayList<Image>
)
