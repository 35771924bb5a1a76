/*
 * Nests a list of Children entries under a category's id and name.
 */
package digital.upbeat.tootee_user.model_classes.ParentWithSubCategory

data class Category(
    val children: ArrayList<Children>,
    val id: String,
    val name: String
)
