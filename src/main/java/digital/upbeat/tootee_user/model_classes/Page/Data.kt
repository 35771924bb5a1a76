/*
 * Holds one page record, with all four fields as non-null strings.
 */
package digital.upbeat.tootee_user.model_classes.Page

data class Data(
    val description: String,
    val id: String,
    val slug: String,
    val status: String
)
