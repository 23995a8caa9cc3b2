package com.lanredor.starbull.data.global

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.WindowManager
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.BuildConfig

object AppConfig {

    /**
     * Base URLs of the server directory, tried in order. They come from the build
     * (BuildConfig.SERVER_JSON_URLS, comma separated).
     */
    val serverJsonUrls: List<String> = BuildConfig.SERVER_JSON_URLS.split(',')

    @get:SuppressLint("HardwareIds")
    val androidId: String
        get() = Settings.Secure.getString(
            ATraderApp.appContext.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""

    /**
     * Applies the display settings every screen shares: keep-screen-on ("isAlwaysOn") and the
     * portrait lock when landscape is not allowed ("isLandscapeAllowed").
     */
    fun setActivityModes(activity: Activity) {
        if (ATraderApp.prefs.pull(Constants.IS_ALWAYS_ON, true)) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        if (!ATraderApp.prefs.pull(Constants.IS_LANDSCAPE_ALLOWED, true)) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
