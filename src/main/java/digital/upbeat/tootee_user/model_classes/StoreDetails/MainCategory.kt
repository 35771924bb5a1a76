/*
 * Groups a named main category with its list of subcategories.
 */
package digital.upbeat.tootee_user.model_classes.StoreDetails

import java.util.ArrayList

data class MainCategory(
    val id: String,
    val name: String,
    val sub_categories: ArrayList<SubCategory>
)
