// Stand-in for Localization (com.akexorcist.localizationactivity): only the members this app calls.
package com.akexorcist.localizationactivity.core

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The chosen language, kept in its own SharedPreferences file, and contexts whose resources
 * follow it.
 */
object LanguageSetting {
    private const val PREFS_NAME = "localization_language"
    private const val KEY_LANGUAGE = "language"
    private const val KEY_DEFAULT_LANGUAGE = "default_language"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun setDefaultLanguage(context: Context, locale: Locale) {
        prefs(context).edit().putString(KEY_DEFAULT_LANGUAGE, locale.toLanguageTag()).apply()
    }

    fun getLanguage(context: Context): Locale {
        val prefs = prefs(context)
        val tag = prefs.getString(KEY_LANGUAGE, null)
            ?: prefs.getString(KEY_DEFAULT_LANGUAGE, null)
            ?: return Locale.getDefault()
        return Locale.forLanguageTag(tag)
    }

    fun setLanguage(context: Context, locale: Locale) {
        prefs(context).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply()
    }

    /** A copy of configuration set to locale, with the matching layout direction. */
    fun configurationFor(configuration: Configuration, locale: Locale): Configuration {
        val config = Configuration(configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return config
    }

    fun localeOf(configuration: Configuration): Locale = configuration.locales[0]

    /** context itself when it already uses the stored language, else a context that does. */
    fun wrap(context: Context): Context {
        val locale = getLanguage(context)
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        if (localeOf(configuration) == locale) return context
        return context.createConfigurationContext(configurationFor(configuration, locale))
    }
}
