/*
 * Holds one category record: its id, its name and its list of subcategories.
 */
package digital.upbeat.tootee_user.model_classes.ProductList

 data class Data(val id: String,
            val name: String,
            val sub_categories: ArrayList<SubCategory>
)
