/*
 * Holds one country entry: its string id and name, plus its list of City values.
 */
package digital.upbeat.tootee_merchant.model_classes.Country

import java.util.ArrayList

data class Data(
    val cities: ArrayList<City>,
    val id: String,
    val name: String
)
