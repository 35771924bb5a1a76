/*
 * Holds a shop's weekly hours as separate nullable from and to strings for each weekday, so any
 * day may lack hours.
 */
package digital.upbeat.tootee_user.model_classes.ShopInfo

data class OpeningHours(
    val friday_from: String?,
    val friday_to: String?,
    val monday_from: String?,
    val monday_to: String?,
    val saturday_from: String?,
    val saturday_to: String?,
    val sunday_from: String?,
    val sunday_to: String?,
    val thursday_from: String?,
    val thursday_to: String?,
    val tuesday_from: String?,
    val tuesday_to: String?,
    val wednesday_from: String?,
    val wednesday_to: String?
)
