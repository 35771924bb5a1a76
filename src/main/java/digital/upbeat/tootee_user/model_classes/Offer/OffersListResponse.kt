/*
 * Wraps a list of same-package offer Data entries with a boolean status, message and status code.
 */
package digital.upbeat.tootee_user.model_classes.Offer

data class OffersListResponse(
    val `data`: ArrayList<Data>,
    val message: String,
    val status: Boolean,
    val status_code: String
)
