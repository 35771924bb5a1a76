/*
 * Holds one store's id and name, and a single image held as a plain string.
 */
package digital.upbeat.tootee_user.model_classes.Search

data class Store(
    val id: String,
    val image: String,
    val name: String
)
