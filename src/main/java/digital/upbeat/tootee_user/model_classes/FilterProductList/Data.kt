/*
 * Holds one product from a filtered product list, with rating and price kept as strings.
 */
package digital.upbeat.tootee_user.model_classes.FilterProductList

import java.util.ArrayList

data class Data(
    val admin_main_category: String,
    val avarage_rating: String,
    val id: String,
    val images: ArrayList<Image>,
    val name: String,
    val description: String,
    val offer_id: String,
    val price: String,
    val status: String,
    val store_id: String
)
