package digital.upbeat.tootee_user.model_classes.Stores

/**
 * The store's admin main category; the JSON field must be an object, never read by the screens.
 */
data class AdminMainCategory(
    val id: String,
    val name: String
)
