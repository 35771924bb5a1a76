/*
 * One cart line: a product with its quantity, discount and subtotal, each stored as a string.
 */
package digital.upbeat.tootee_user.model_classes.CartDetails

data class Item(
    val discount: String,
    val id: String,
    val product: Product,
    val quantity: String,
    val subtotal: String
)
