/*
 * Carries two lists side by side: the products and the stores of a search.
 */
package digital.upbeat.tootee_user.model_classes.Search

data class Data(
    val products: ArrayList<Product>,
    val stores: ArrayList<Store>
)
