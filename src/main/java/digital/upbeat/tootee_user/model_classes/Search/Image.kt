package digital.upbeat.tootee_user.model_classes.Search

/**
 * One product image; the screens load url, unlike the packages whose Image holds image.
 */
data class Image(
    val url: String
)
