package digital.upbeat.tootee_user.model_classes.ParentWithSubCategory

/**
 * A sub-category of a Category or a city of a Country, shown by name and sent by id.
 */
data class Children(
    val id: String,
    val name: String
)
