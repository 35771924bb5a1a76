/*
 * Holds one notification entry, with every field, including its date-time, kept as a string.
 */
package digital.upbeat.tootee_user.model_classes.NotificationList

data class Data(
    val date_time: String,
    val id: String,
    val message: String,
    val title: String,
    val type: String,
    val type_id: String,
    val url: String
)
