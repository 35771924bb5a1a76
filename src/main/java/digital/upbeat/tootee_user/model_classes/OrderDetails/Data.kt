/*
 * Groups one order's details: its Address, products reused from the OrderList model, and store and
 * status fields.
 */
package digital.upbeat.tootee_user.model_classes.OrderDetails

import digital.upbeat.tootee_user.model_classes.OrderList.Product

/**
 * Money fields like sub_total, vat and total are Strings, so arithmetic needs parsing first.
 */
data class Data(
    val address: Address,
    val date: String,
    val id: String,
    val order_number: String,
    val payment_method: String,
    val products: ArrayList<Product>,
    val service_charge: String,
    val shipping_price: String,
    val vat: String,
    val status: String,
    val status_name: String,
    val store_id: String,
    val store_name: String,
    val sub_total: String,
    val total: String
)
