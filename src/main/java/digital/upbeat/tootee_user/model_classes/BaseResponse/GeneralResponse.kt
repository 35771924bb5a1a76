/*
 * Carries only a message, a status flag and a string status code, with no data payload.
 */
package digital.upbeat.tootee_user.model_classes.BaseResponse

data class GeneralResponse(
    val message: String,
    val status_code: String,
    val status: Boolean,
)
