/*
 * Groups an attribute's Value options; selectedId is its only reassignable field.
 */
package digital.upbeat.tootee_user.model_classes.ProductDetails

data class Attribute(
    val id: String,
    val name: String,
    val tag: String,
    var selectedId: String,
    val values: ArrayList<Value>
)
