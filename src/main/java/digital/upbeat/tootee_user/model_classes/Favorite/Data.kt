/*
 * Carries the single status flag returned inside a favorite response.
 */
package digital.upbeat.tootee_user.model_classes.Favorite

data class Data(
    val status: Boolean
)
