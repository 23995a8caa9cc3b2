// Stand-in for KsPrefs (com.cioccarellia.ksprefs): only the members this app calls.
package com.cioccarellia.ksprefs

import android.content.Context
import android.content.SharedPreferences
import com.cioccarellia.ksprefs.config.EncryptionType
import com.cioccarellia.ksprefs.config.KsPrefsConfig
import com.cioccarellia.ksprefs.config.model.AutoSavePolicy
import com.cioccarellia.ksprefs.config.model.CommitStrategy

/**
 * Key-value preferences on an Android SharedPreferences file. Every value is stored as its text;
 * pull turns the text back into the type of the default it is given.
 */
class KsPrefs(context: Context, configuration: KsPrefsConfig.() -> Unit = {}) {
    private val config = KsPrefsConfig().apply(configuration)
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_ksprefs", Context.MODE_PRIVATE)

    fun push(key: String, value: Any) {
        val editor = sharedPreferences.edit().putString(key, encode(value.toString()))
        when (config.autoSave) {
            AutoSavePolicy.AUTOMATIC -> when (config.commitStrategy) {
                CommitStrategy.APPLY -> editor.apply()
            }
        }
    }

    /** The value stored under key, as defaultVal's type; defaultVal when nothing is stored. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> pull(key: String, defaultVal: T): T {
        val text = sharedPreferences.getString(key, null)?.let { decode(it) } ?: return defaultVal
        return when (defaultVal) {
            is String -> text
            is Boolean -> text.toBooleanStrict()
            is Int -> text.toInt()
            is Long -> text.toLong()
            is Float -> text.toFloat()
            is Double -> text.toDouble()
            else -> throw IllegalArgumentException(
                "Type ${defaultVal.javaClass.name} cannot be read back from preferences"
            )
        } as T
    }

    fun exists(key: String): Boolean = sharedPreferences.contains(key)

    private fun encode(text: String): String = when (config.encryptionType) {
        is EncryptionType.PlainText -> text
    }

    private fun decode(text: String): String = when (config.encryptionType) {
        is EncryptionType.PlainText -> text
    }
}
