/*
 * Pairs one image's id with its image string, both held as text.
 */
package digital.upbeat.tootee_user.model_classes.ShopInfo

data class Image(
    val id: String,
    val image: String
)
