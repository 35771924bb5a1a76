/*
 * Pairs an option value with its price, both stored as strings.
 */
package digital.upbeat.tootee_user.model_classes.OrderList

data class Attribute(
    val value: String,
    val price: String
)
