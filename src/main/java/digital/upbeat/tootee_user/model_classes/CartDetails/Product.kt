/*
 * Describes one cart product, with its attributes, price and images.
 */
package digital.upbeat.tootee_user.model_classes.CartDetails

import digital.upbeat.tootee_user.model_classes.ProductDetails.Image

/**
 * Price is a String, so it must be parsed before any arithmetic.
 */
data class Product(
    val attributes: ArrayList<Attribute>,
    val id: String,
    val name: String,
    val description: String,
    val price: String,
    val image: ArrayList<Image>
)
