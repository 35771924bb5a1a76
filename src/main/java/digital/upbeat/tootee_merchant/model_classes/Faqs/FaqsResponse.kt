/*
 * Wraps a list of FAQ Data entries with a message, a boolean status and a string status code.
 */
package digital.upbeat.tootee_merchant.model_classes.Faqs

import java.util.ArrayList

data class FaqsResponse(
    val `data`: ArrayList<Data>,
    val message: String,
    val status: Boolean,
    val status_code: String
)
