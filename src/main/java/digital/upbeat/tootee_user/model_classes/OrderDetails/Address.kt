/*
 * Holds one order's delivery address as plain values, every field a non-null String.
 */
package digital.upbeat.tootee_user.model_classes.OrderDetails

/**
 * Latitude and longitude stay text, so map code must parse them into numbers.
 */
data class Address(
    val address: String,
    val address_type: String,
    val apartment_number: String,
    val area: String,
    val building_name: String,
    val floor_number: String,
    val full_address: String,
    val id: String,
    val land_number: String,
    val latitude: String,
    val longitude: String,
    val mobile_number: String,
    val special_marks: String,
    val street_name: String,
    val user_id: String
)
