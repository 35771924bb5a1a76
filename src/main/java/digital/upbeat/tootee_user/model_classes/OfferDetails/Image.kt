/*
 * Wraps a single image value, kept as a plain string.
 */
package digital.upbeat.tootee_user.model_classes.OfferDetails

data class Image(
    val image: String
)
