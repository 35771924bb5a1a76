/*
 * Pairs the product entries with a boolean status, message and string code.
 */
package digital.upbeat.tootee_user.model_classes.FilterProductList

import java.util.ArrayList

data class FilterProductListResponse(
    val data: ArrayList<Data>,
    val message: String,
    val status: Boolean,
    val status_code: String
)
