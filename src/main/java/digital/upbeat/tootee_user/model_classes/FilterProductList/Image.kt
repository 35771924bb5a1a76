/*
 * Holds one image string; each Data keeps a list of these.
 */
package digital.upbeat.tootee_user.model_classes.FilterProductList

data class Image(
    val image: String
)
