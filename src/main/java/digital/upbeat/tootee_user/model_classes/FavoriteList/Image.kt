package digital.upbeat.tootee_user.model_classes.FavoriteList

/**
 * One product image; the screens load url, unlike the packages whose Image holds image.
 */
data class Image(
    val url: String
)
