/*
 * Wraps the app-info payload with a message, a success flag and an integer status code.
 */
package digital.upbeat.tootee_user.model_classes.AppInfo

data class AppInfoResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: Int
)
