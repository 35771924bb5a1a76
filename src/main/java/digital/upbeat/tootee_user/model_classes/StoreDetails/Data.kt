/*
 * Describes one store: rating, distance, delivery times, charge and category lists, with
 * numeric-looking values kept as strings.
 */
package digital.upbeat.tootee_user.model_classes.StoreDetails

import java.util.ArrayList

/**
 * Only fav_status is a var, so the favourite flag can change on an existing instance.
 */
data class Data(
    val admin_sub_categories: ArrayList<AdminSubCategory>,
    val avarage_rating: String,
    val distance: String,
    var fav_status: Boolean,
    val id: String,
    val image: String,
    val main_categories: ArrayList<MainCategory>,
    val max_delivery_time: String,
    val min_delivery_time: String,
    val reviews_count: String,
    val service_charge: String,
    val store_name: String
)
