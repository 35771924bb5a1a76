/*
 * Describes one cart: its item list plus subtotal, minimum order amount, service charge, shipping
 * fee, VAT and total, all kept as strings.
 */
package digital.upbeat.tootee_user.model_classes.CartDetails

import java.util.ArrayList

data class Data(
    val cart_subtotal: String,
    val cart_total: String,
    val min_order_amount: String,
    val id: String,
    val items: ArrayList<Item>,
    val service_charge: String,
    val shipping_fee: String,
    val vat: String
)
