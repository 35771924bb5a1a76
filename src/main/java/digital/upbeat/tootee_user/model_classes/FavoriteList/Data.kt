/*
 * Groups the favorited products and stores, each in its own list.
 */
package digital.upbeat.tootee_user.model_classes.FavoriteList

data class Data(
    val products: ArrayList<Product>,
    val stores: ArrayList<Store>
)
