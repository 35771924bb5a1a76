/*
 * Builds the full address of each server endpoint by joining the shared baseUrl with a fixed path
 * segment. Every function reads baseUrl at the moment it is called and returns a new string, so
 * assigning baseUrl changes the result of all later calls, while strings returned earlier keep the
 * old prefix. No function adds query parameters or checks the base.
 */
package digital.upbeat.tootee_user.helper

/**
 * As a Kotlin object this is initialised once, on first use, so the system property is read only
 * at that moment; setting the property afterwards has no effect, and baseUrl must be assigned
 * instead.
 */
object APIURL {
    /**
     * The trailing slash is needed because no path below starts with one; for example, cart()
     * gives ".../public/api/cart". The system property "tootee.api.base.url" overrides the default,
     * and it can also be assigned; each call reads it afresh.
     */
    var baseUrl: String = System.getProperty("tootee.api.base.url", "https://shop.example/app/public/api/")
    /**
     * Plain concatenation with the current base: if baseUrl is "X/", the result is "X/user-login".
     * Every endpoint function below follows the same pattern with its own segment.
     */
    fun login(): String {
        return baseUrl + "user-login"
    }
    fun socialLogin(): String {
        return baseUrl + "social-login"
    }
    fun register(): String {
        return baseUrl + "register"
    }
    fun countries(): String {
        return baseUrl + "countries"
    }
    fun parentCategories(): String {
        return baseUrl + "parent-categories"
    }
    fun verify(): String {
        return baseUrl + "verify"
    }
    fun update(): String {
        return baseUrl + "update"
    }
    fun userAddress(): String {
        return baseUrl + "user-address"
    }
    fun currentLocation(): String {
        return baseUrl + "current-location"
    }
    fun filterStores(): String {
        return baseUrl + "filter-stores"
    }

    fun parentWithSubCategories(): String {
        return baseUrl + "parent-with-sub-categories"
    }
    fun recommendedStores(): String {
        return baseUrl + "recommended-stores"
    }
    fun favoriteStores(): String {
        return baseUrl + "favorite-stores"
    }
    fun store(): String {
        return baseUrl + "store"
    }
    fun contacts(): String {
        return baseUrl + "contacts"
    }
    fun bestSellingStores(): String {
        return baseUrl + "best-selling-stores"
    }
    fun offers(): String {
        return baseUrl + "offers"
    }
    fun showOffers(): String {
        return baseUrl + "show-offers"
    }
    fun faqs(): String {
        return baseUrl + "faqs"
    }
    fun appInfo(): String {
        return baseUrl + "app-info"
    }
    fun search(): String {
        return baseUrl + "search"
    }
    fun parentCategory(): String {
        return baseUrl + "parent-category"
    }
    fun storeInfo(): String {
        return baseUrl + "store-info"
    }
    fun productDetails(): String {
        return baseUrl + "product-details"
    }
    fun pastOrders(): String {
        return baseUrl + "past-orders"
    }
    fun orders(): String {
        return baseUrl + "orders"
    }
    fun productReviews(): String {
        return baseUrl + "product-reviews"
    }
    fun reviewStore(): String {
        return baseUrl + "review-store"
    }
    fun reviewProduct(): String {
        return baseUrl + "review-product"
    }
    fun storeReviews(): String {
        return baseUrl + "store-reviews"
    }
    fun addToFavorite(): String {
        return baseUrl + "add-to-favorite"
    }
    fun addProductToFavorite(): String {
        return baseUrl + "add-product-to-favorite"
    }
    fun cartItem(): String {
        return baseUrl + "cart-item"
    }
    fun emptyCart(): String {
        return baseUrl + "empty-cart"
    }
    fun addToCart(): String {
        return baseUrl + "add-to-cart"
    }
    /**
     * This returns the bare "cart" path, while cartItem, emptyCart and addToCart each append a
     * longer segment that happens to share that prefix.
     */
    fun cart(): String {
        return baseUrl + "cart"
    }
    fun storeSubcategory(): String {
        return baseUrl + "storesubcategory"
    }
    fun notifications(): String {
        return baseUrl + "notifications"
    }
    fun forgetPassword(): String {
        return baseUrl + "forget-password"
    }
    fun changePassword(): String {
        return baseUrl + "change-password"
    }
    fun notifyMe(): String {
        return baseUrl + "notify-me"
    }
    fun userLogout(): String {
        return baseUrl + "user-logout"
    }
    fun subcategoryStores(): String {
        return baseUrl + "subcategory-stores"
    }
    fun filterProducts(): String {
        return baseUrl + "filter-products"
    }
    fun verifyPhone(): String {
        return baseUrl + "verify-phone"
    }
    fun clearNotifications(): String {
        return baseUrl + "clear-notifications"
    }
    /**
     * Unlike the other endpoints, this segment ends in a slash, so anything the caller appends
     * becomes the next path segment, as in baseUrl + "page/" + something.
     */
    fun page(): String {
        return baseUrl + "page/"
    }
}
