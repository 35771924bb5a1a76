/*
 * Wraps a shop info payload with a status flag, code and message.
 */
package digital.upbeat.tootee_user.model_classes.ShopInfo

data class ShopInfoResponse(
    val data: Data,
    val message: String,
    val status: Boolean,
    val status_code: String
)
