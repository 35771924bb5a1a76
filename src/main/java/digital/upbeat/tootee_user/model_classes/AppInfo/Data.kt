/*
 * Holds the app's logo, email, phone and social-account fields, each as a plain string.
 */
package digital.upbeat.tootee_user.model_classes.AppInfo

data class Data(
    val email: String,
    val facebook: String,
    val instagram: String,
    val logo: String,
    val phone: String,
    val snap: String,
    val twitter: String
)
