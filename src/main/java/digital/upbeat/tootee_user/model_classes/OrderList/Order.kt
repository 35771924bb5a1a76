/*
 * One order with its identifiers, store, status and money fields, each held as a string, plus the
 * ordered products.
 */
package digital.upbeat.tootee_user.model_classes.OrderList

data class Order(
    val date: String,
    val id: String,
    val merchant_id: String,
    val order_number: String,
    val products: ArrayList<Product>,
    val service_charge: String,
    val status: String,
    val status_name: String,
    val store_id: String,
    val store_name: String,
    val total: String,
    val user_id: String
)
