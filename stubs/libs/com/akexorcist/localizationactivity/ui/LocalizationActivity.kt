// Stand-in for Localization (com.akexorcist.localizationactivity): only the members this app calls.
package com.akexorcist.localizationactivity.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.akexorcist.localizationactivity.core.LanguageSetting
import java.util.Locale

/**
 * An AppCompatActivity shown in the language stored by LanguageSetting. setLanguage stores a new
 * one and recreates the activity; an activity that comes back after the language was changed
 * elsewhere recreates itself too.
 */
open class LocalizationActivity : AppCompatActivity() {
    private var createdLocale: Locale? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageSetting.wrap(newBase))
        createdLocale = LanguageSetting.getLanguage(newBase)
    }

    override fun onResume() {
        super.onResume()
        if (createdLocale != LanguageSetting.getLanguage(this)) {
            recreate()
        }
    }

    fun setLanguage(locale: Locale) {
        if (locale == LanguageSetting.getLanguage(this)) return
        LanguageSetting.setLanguage(this, locale)
        Locale.setDefault(locale)
        recreate()
    }
}
