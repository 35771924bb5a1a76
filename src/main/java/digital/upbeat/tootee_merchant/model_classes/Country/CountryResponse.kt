/*
 * Wraps a list of country Data entries with a message, a boolean status and a string status code.
 */
package digital.upbeat.tootee_merchant.model_classes.Country

import java.util.ArrayList

data class CountryResponse(
    val `data`: ArrayList<Data>,
    val message: String,
    val status: Boolean,
    val status_code: String
)
