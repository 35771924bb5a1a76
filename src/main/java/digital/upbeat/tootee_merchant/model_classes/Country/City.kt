package digital.upbeat.tootee_merchant.model_classes.Country

/**
 * A city of a country; the profile lists it by name and sends its id.
 */
data class City(
    val id: String,
    val name: String
)
