/*
 * Wraps one image string; Product keeps a list of these.
 */
package digital.upbeat.tootee_user.model_classes.OrderList

data class Image(
    val image: String
)
