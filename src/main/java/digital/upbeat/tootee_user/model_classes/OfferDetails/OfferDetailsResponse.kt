/*
 * Pairs a Data payload with message, status flag, status code.
 */
package digital.upbeat.tootee_user.model_classes.OfferDetails

data class OfferDetailsResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
