/*
 * Wraps a single page Data with the reply's message, flag and code.
 */
package digital.upbeat.tootee_user.model_classes.Page

data class PageResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
