/*
 * Bundles slides and sub-categories with a current location that may be null.
 */
package digital.upbeat.tootee_user.model_classes.ParentSubCategory

data class Data(
    val slides: ArrayList<Slide>,
    val sub_categories: ArrayList<SubCategory>,
    val current_location: CurrentLocation?
)
