/*
 * Wraps this package's Data with a message, a boolean status and a code string.
 */
package digital.upbeat.tootee_user.model_classes.ParentCategories

data class HomePageResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
