/*
 * Describes one category entry whose id, image, name and status are strings.
 */
package digital.upbeat.tootee_user.model_classes.ParentCategories

data class Category(
    val id: String,
    val image: String,
    val name: String,
    val status: String
)
