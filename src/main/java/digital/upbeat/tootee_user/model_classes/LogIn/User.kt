/*
 * Holds a user's profile, token and ids as strings; Jackson skips unknown JSON keys when reading
 * it.
 */
package digital.upbeat.tootee_user.model_classes.LogIn

import org.codehaus.jackson.annotate.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class User(
    val email: String,
    val first_name: String,
    val id: String,
    val image: String,
    val last_name: String,
    val phone: String,
    val phone_code: String,
    val token: String,
    val city_id:String,
    val country_id:String,
    val type:String,
    val login_type:String
) {
    /**
     * Gives a no-argument User with every field set to an empty string.
     */
    constructor() : this("","","","","","","","","","","","")
}
