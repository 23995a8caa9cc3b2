// Stand-in for Localization (com.akexorcist.localizationactivity): only the members this app calls.
package com.akexorcist.localizationactivity.core

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * Makes an Application's resources follow the language stored by LanguageSetting, also after
 * it is changed at run time.
 */
class LocalizationApplicationDelegate {
    private var localizedResources: Resources? = null

    /** Used until a language is chosen. */
    fun setDefaultLanguage(context: Context, locale: Locale) {
        LanguageSetting.setDefaultLanguage(context, locale)
    }

    fun attachBaseContext(context: Context): Context = LanguageSetting.wrap(context)

    /** The system has changed the configuration: put the stored language back. */
    fun onConfigurationChanged(context: Context) {
        val locale = LanguageSetting.getLanguage(context)
        Locale.setDefault(locale)
        val resources = context.resources
        @Suppress("DEPRECATION")
        resources.updateConfiguration(
            LanguageSetting.configurationFor(resources.configuration, locale),
            resources.displayMetrics
        )
    }

    /** The application context: its resources already come through getResources below. */
    fun getApplicationContext(applicationContext: Context): Context = applicationContext

    /** resources when they use the stored language, else resources made for it from baseContext. */
    fun getResources(baseContext: Context, resources: Resources): Resources {
        val locale = LanguageSetting.getLanguage(baseContext)
        if (LanguageSetting.localeOf(resources.configuration) == locale) return resources
        val cached = localizedResources
        if (cached != null && LanguageSetting.localeOf(cached.configuration) == locale) return cached
        val localized = baseContext.createConfigurationContext(
            LanguageSetting.configurationFor(resources.configuration, locale)
        ).resources
        localizedResources = localized
        return localized
    }
}
