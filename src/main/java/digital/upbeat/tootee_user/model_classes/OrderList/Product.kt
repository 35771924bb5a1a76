/*
 * One ordered product with its chosen attributes and images, and quantity and price figures kept
 * as strings.
 */
package digital.upbeat.tootee_user.model_classes.OrderList

data class Product(
    val attributes: ArrayList<Attribute>,
    val description: String,
    val discount: String,
    val id: String,
    val images: ArrayList<Image>,
    val name: String,
    val quantity: String,
    val subtotal: String,
    val total: String
)
