/*
 * Pairs the category list with the country list; neither list is nullable.
 */
package digital.upbeat.tootee_user.model_classes.ParentWithSubCategory

data class Data(
    val categories: ArrayList<Category>,
    val countries: ArrayList<Country>
)
