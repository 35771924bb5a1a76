/*
 * Wraps a single address; unlike the list reply, status_code is an Int.
 */
package digital.upbeat.tootee_user.model_classes.Address

data class AddressResponse(
    val `data`: Address,
    val message: String,
    val status: Boolean,
    val status_code: Int
)
