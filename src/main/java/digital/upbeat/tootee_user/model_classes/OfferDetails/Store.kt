/*
 * Store id, name and image string, plus AdminSubCategory entries.
 */
package digital.upbeat.tootee_user.model_classes.OfferDetails

data class Store(
    val admin_sub_categories: ArrayList<AdminSubCategory>,
    val id: String,
    val image: String,
    val store_name: String
)
