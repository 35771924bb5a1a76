package digital.upbeat.tootee_user.model_classes.ParentSubCategory

/**
 * One chip of Data.sub_categories; its id is sent as the sub-category filter.
 */
data class SubCategory(
    val id: String,
    val name: String
)
