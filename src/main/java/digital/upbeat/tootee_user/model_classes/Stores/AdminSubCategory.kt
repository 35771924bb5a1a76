package digital.upbeat.tootee_user.model_classes.Stores

/**
 * A store's admin sub-category; only the name is shown.
 */
data class AdminSubCategory(
    val id: String,
    val name: String
)
