/*
 * Wraps many addresses with a message, status flag and text status code.
 */
package digital.upbeat.tootee_user.model_classes.Address

import java.util.ArrayList

data class AddressListResponse(
    val data: ArrayList<Address>,
    val message: String,
    val status: Boolean,
    val status_code: String
)
