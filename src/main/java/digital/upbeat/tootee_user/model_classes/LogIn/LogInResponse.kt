/*
 * Wraps one User with a status flag, message and integer status code.
 */
package digital.upbeat.tootee_user.model_classes.LogIn

data class LogInResponse(
    val data: User,
    val message: String,
    val status: Boolean,
    val status_code: Int
)
