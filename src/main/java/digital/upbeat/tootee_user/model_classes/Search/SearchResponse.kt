/*
 * Wraps search Data together with a message, a boolean status and a status code string.
 */
package digital.upbeat.tootee_user.model_classes.Search

data class SearchResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
