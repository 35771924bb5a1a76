/*
 * Carries one product's fields, mostly as strings, plus its Attribute and Image lists; fav_status
 * is the only reassignable field.
 */
package digital.upbeat.tootee_user.model_classes.ProductDetails

/**
 * Price, rating, counts and delivery times are Strings, so any arithmetic on them needs an
 * explicit conversion first.
 */
data class Data(
    val admin_sub_category_id: String,
    val attributes: ArrayList<Attribute>,
    val avarage_rating: String,
    val delivery: String,
    val offer: String,
    val distance: String,
    val description: String,
    var fav_status: Boolean,
    val id: String,
    val images: ArrayList<Image>,
    val main_category_id: String,
    val max_delivery_time: String,
    val min_delivery_time: String,
    val name: String,
    val price: String,
    val reviews_count: String,
    val status: String,
    val store_id: String,
    val sub_category_id: String
)
