/*
 * Wraps a single image string; Data and Value both hold lists of these.
 */
package digital.upbeat.tootee_user.model_classes.ProductDetails

data class Image(
    val image: String
)
