/*
 * Wraps one order's Data with the reply's status flag, message and code.
 */
package digital.upbeat.tootee_user.model_classes.OrderDetails

data class OrderDetailsResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
