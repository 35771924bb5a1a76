/*
 * One product's id, name, description and list of Image entries.
 */
package digital.upbeat.tootee_user.model_classes.OfferDetails

data class SpecificProduct(
    val description: String,
    val id: String,
    val images: ArrayList<Image>,
    val name: String
)
