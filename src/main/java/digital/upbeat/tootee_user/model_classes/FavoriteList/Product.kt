/*
 * Describes a favorited product; Image resolves within this same package.
 */
package digital.upbeat.tootee_user.model_classes.FavoriteList

data class Product(
    val description: String,
    val id: String,
    val images: ArrayList<Image>,
    val name: String,
    val price: String
)
