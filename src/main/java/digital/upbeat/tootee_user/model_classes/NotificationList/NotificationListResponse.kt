/*
 * Wraps a list of same-package notification Data entries with a boolean status, message and status
 * code.
 */
package digital.upbeat.tootee_user.model_classes.NotificationList

data class NotificationListResponse(
    val `data`: ArrayList<Data>,
    val message: String,
    val status: Boolean,
    val status_code: String
)
