/*
 * Wraps this package's Data with a message, a boolean status and a string status code.
 */
package digital.upbeat.tootee_user.model_classes.ParentSubCategory

data class ParentSubCategoryResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
