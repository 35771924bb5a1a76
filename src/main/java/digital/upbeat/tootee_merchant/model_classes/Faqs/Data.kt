/*
 * Holds one FAQ entry as four strings: id, question, description and status.
 */
package digital.upbeat.tootee_merchant.model_classes.Faqs

data class Data(
    val description: String,
    val id: String,
    val question: String,
    val status: String
)
