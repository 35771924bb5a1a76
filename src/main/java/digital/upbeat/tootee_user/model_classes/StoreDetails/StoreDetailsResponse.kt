/*
 * Wraps a store-details Data payload with a message, a boolean status and a status-code string.
 */
package digital.upbeat.tootee_user.model_classes.StoreDetails

data class StoreDetailsResponse(
    val `data`: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
