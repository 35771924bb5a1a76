package digital.upbeat.tootee_user.model_classes.StoreDetails

/**
 * A sub-category of a store's MainCategory, listed by name and filtered by id.
 */
data class SubCategory(
    val id: String,
    val name: String
)
