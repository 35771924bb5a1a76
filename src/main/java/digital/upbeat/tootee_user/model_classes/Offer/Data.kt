/*
 * Holds one offer entry, with its discount and end date kept as plain strings.
 */
package digital.upbeat.tootee_user.model_classes.Offer

data class Data(
    val discount_percentege: String,
    val id: String,
    val image: String,
    val end_date: String,
    val name: String
)
