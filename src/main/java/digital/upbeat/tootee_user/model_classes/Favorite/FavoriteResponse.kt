/*
 * Wraps a favorite action's result: status payload, message, flag and code.
 */
package digital.upbeat.tootee_user.model_classes.Favorite

data class FavoriteResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
