/*
 * Holds one product's id, name, description, rating and price as strings, plus a list of images.
 */
package digital.upbeat.tootee_user.model_classes.ProductList

data class Product(
    val id: String,
    val images: ArrayList<Image>,
    val name: String,
    val description: String,
    val avarage_rating: String,
    val regular_price:String
)
