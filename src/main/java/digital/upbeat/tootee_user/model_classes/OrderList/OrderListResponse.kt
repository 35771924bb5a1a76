/*
 * Top-level reply carrying the order list with a status flag, code and message.
 */
package digital.upbeat.tootee_user.model_classes.OrderList

data class OrderListResponse(
    val data: ArrayList<Order>,
    val message: String,
    val status: Boolean,
    val status_code: String
)
