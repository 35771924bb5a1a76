/*
 * Describes one store in a list, with one main category, a list of sub categories, and rating,
 * distance and service charge all typed as String.
 */
package digital.upbeat.tootee_user.model_classes.Stores

data class Data(
    val admin_main_category: AdminMainCategory,
    val admin_sub_categories: ArrayList<AdminSubCategory>,
    val avarage_rating: String,
    val distance: String,
    val id: String,
    val image: String,
    val service_charge: String,
    val status: String,
    val store_name: String
)
