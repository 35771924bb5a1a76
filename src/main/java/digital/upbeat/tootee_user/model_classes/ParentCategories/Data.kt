/*
 * Groups what HomePageResponse carries: two store lists, categories, a count and a location.
 */
package digital.upbeat.tootee_user.model_classes.ParentCategories

data class Data(
    val bestselling: ArrayList<digital.upbeat.tootee_user.model_classes.Stores.Data>,
    val categories: ArrayList<Category>,
    val noticount: String,
    val current_location: digital.upbeat.tootee_user.model_classes.ParentSubCategory.CurrentLocation?,
    val recommended: ArrayList<digital.upbeat.tootee_user.model_classes.Stores.Data>
)
