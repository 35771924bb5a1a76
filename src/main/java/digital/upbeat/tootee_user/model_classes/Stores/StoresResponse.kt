/*
 * Wraps a list of store Data entries with a message, a boolean status and a status-code string.
 */
package digital.upbeat.tootee_user.model_classes.Stores

data class StoresResponse(
    val `data`: ArrayList<Data>,
    val message: String,
    val status: Boolean,
    val status_code: String
)
