/*
 * Holds a saved location whose latitude and longitude are strings, not numbers.
 */
package digital.upbeat.tootee_user.model_classes.ParentCategories

data class CurrentLocation(
    val address: String,
    val device_id: String,
    val id: String,
    val latitude: String,
    val longitude: String,
    val user_id: String
)
