package digital.upbeat.tootee_user.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration

import java.util.Locale

/**
 * Gives an activity a base context in the chosen language ("en" or "ar"); Arabic is laid out
 * right to left.
 */
class InventumContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, language: String): ContextWrapper {
            val locale = Locale(language)
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            config.setLayoutDirection(locale)
            return InventumContextWrapper(context.createConfigurationContext(config))
        }
    }
}
