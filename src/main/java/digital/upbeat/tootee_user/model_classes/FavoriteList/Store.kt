/*
 * Describes a favorited store with its rating, distance, delivery window and charge.
 */
package digital.upbeat.tootee_user.model_classes.FavoriteList

/**
 * Rating, distance, delivery times and charge are all Strings, so parse them before comparing.
 */
data class Store(
    val admin_sub_categories: ArrayList<AdminSubCategory>,
    val avarage_rating: String,
    val distance: String,
    val id: String,
    val image: String,
    val max_delivery_time: String,
    val min_delivery_time: String,
    val name: String,
    val service_charge: String
)
