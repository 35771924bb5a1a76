/*
 * Pairs an image id with its image value; both are kept as strings.
 */
package digital.upbeat.tootee_user.model_classes.CartDetails

data class Image(
    val id: String,
    val image: String
)
