/*
 * Holds one offer's discount window and percentage as strings, its store, and two separate lists
 * of SpecificProduct entries.
 */
package digital.upbeat.tootee_user.model_classes.OfferDetails

data class Data(
    val all_products: String,
    val discount_end: String,
    val discount_percentege: String,
    val discount_start: String,
    val id: String,
    val name: String,
    val specific_products: ArrayList<SpecificProduct>,
    val products: ArrayList<SpecificProduct>,
    val status: String,
    val store: Store
)
