/*
 * Holds one slide entry, which carries only an image string.
 */
package digital.upbeat.tootee_user.model_classes.ParentSubCategory

data class Slide(
    val image: String
)
