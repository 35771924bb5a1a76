/*
 * Holds a shorter product record than the list one: only an id, a name and images.
 */
package digital.upbeat.tootee_user.model_classes.Search

data class Product(
    val id: String,
    val images: ArrayList<Image>,
    val name: String
)
