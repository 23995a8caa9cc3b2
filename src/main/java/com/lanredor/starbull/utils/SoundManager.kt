package com.lanredor.starbull.utils

import android.content.Context
import android.media.MediaPlayer
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.global.Constants

/**
 * Plays the short sound named by a key from res/raw (for example "login" or "logout"). Nothing
 * is played when the user muted sounds in the settings or when no raw resource has that name.
 */
class SoundManager private constructor() {

    fun playSound(context: Context?, key: String) {
        if (context == null) return
        if (ATraderApp.prefs.pull(Constants.IS_MUTE_SOUNDS, false)) return

        val resId = context.resources.getIdentifier(key, "raw", context.packageName)
        if (resId == 0) return

        val player = MediaPlayer.create(context.applicationContext, resId) ?: return
        player.setOnCompletionListener { it.release() }
        player.start()
    }

    companion object {
        @JvmField
        val instance: SoundManager? = SoundManager()

        fun getInstance(): SoundManager? = instance
    }
}
