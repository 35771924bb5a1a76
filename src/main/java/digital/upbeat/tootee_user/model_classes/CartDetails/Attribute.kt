package digital.upbeat.tootee_user.model_classes.CartDetails

/**
 * One attribute of a cart product; only the name is shown, joined with " ,".
 */
data class Attribute(
    val id: String,
    val name: String
)
