/*
 * Applies a locale stored under "locale_override": it sets the JVM default locale and returns a
 * context whose configuration uses it, or returns the given context unchanged when nothing is
 * stored.
 */
package flipboard.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import flipboard.service.globalSharedPrefs
import java.util.Locale

object LocaleUtil {
    @JvmStatic
    fun applyLocaleOverride(context: Context, prefs: SharedPreferences): Context {
        var ourActualContext = context

        val desiredLocaleStr = prefs.getString("locale_override", null)
        val desiredLocale = when {
            desiredLocaleStr != null -> {
                // The value is "lang_COUNTRY" or "lang", e.g. "en_US" gives Locale("en", "US") and
                // "de" gives Locale("de", "").
                val parts = desiredLocaleStr.split('_')
                // Split parts past the second are dropped, so "en_US_POSIX" gives Locale("en",
                // "US").
                Locale(parts[0], parts.getOrElse(1) { "" })
            }
            else -> null
        }

        if (desiredLocale != null) {
            // setDefault changes the locale for the whole process, not just the returned context.
            Locale.setDefault(desiredLocale)

            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(desiredLocale)
            // Callers must use the returned context; the original keeps its old configuration.
            ourActualContext = context.createConfigurationContext(configuration)
        }

        return ourActualContext
    }

    @JvmStatic
    val locale: String
        get() = globalSharedPrefs.getString("locale_override", null) ?: Locale.getDefault().toString()

    @JvmStatic
    val contentGuideLocale: String?
        get() = globalSharedPrefs.getString("content_guide_locale", null)
}
