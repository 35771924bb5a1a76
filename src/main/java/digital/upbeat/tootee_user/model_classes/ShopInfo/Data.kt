/*
 * Describes one shop: every scalar, including coordinates, rating, amounts and delivery times, is
 * a String that callers must parse, while images, opening hours and admin sub-categories nest as
 * their own types.
 */
package digital.upbeat.tootee_user.model_classes.ShopInfo

import java.util.ArrayList

/**
 * As a data class, equals and copy cover all fields; the ArrayList contents stay mutable despite
 * val.
 */
data class Data(
    val avarage_rating: String,
    val description: String,
    val email_address: String,
    val id: String,
    val image: String,
    val images: ArrayList<Image>,
    val instagram_link: String,
    val latitude: String,
    val location_address: String,
    val longitude: String,
    val max_delivery_time: String,
    val merchant_code: String,
    val merchant_id: String,
    val min_delivery_time: String,
    val mobile_number: String,
    val min_order_amount: String,
    val accept_online_payment: String,
    val opening_hours: OpeningHours,
    val phone_code: String,
    val policy: String,
    val service_charge: String,
    val store_name: String,
    val whatsapp_number: String,
    val whatsapp_phone_code: String,
    val admin_sub_category: ArrayList<AdminSubCategory>
)
