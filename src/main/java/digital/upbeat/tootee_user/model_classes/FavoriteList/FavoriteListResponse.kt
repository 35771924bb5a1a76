/*
 * Wraps the favorites list payload with a message, a status flag and a code string.
 */
package digital.upbeat.tootee_user.model_classes.FavoriteList

data class FavoriteListResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
