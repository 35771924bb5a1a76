/*
 * Same shape as Category: an id, a name and a list of Children.
 */
package digital.upbeat.tootee_user.model_classes.ParentWithSubCategory

data class Country(
    val children: ArrayList<Children>,
    val id: String,
    val name: String
)
