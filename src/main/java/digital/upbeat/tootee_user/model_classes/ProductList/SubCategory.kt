/*
 * Groups a list of products under one subcategory, which is identified by an id and a name.
 */
package digital.upbeat.tootee_user.model_classes.ProductList

data class SubCategory(
    val id: String,
    val name: String,
    val products: ArrayList<Product>
)
