/*
 * Sets up the app process: installs multidex, routes the base context, application context and
 * resources through a localization delegate that defaults to English, then in onCreate sets up
 * Iconics and Realm and applies the stored night-mode choice. The companion holds process-wide
 * state: instance is set at construction, appContext in onCreate, and prefs is built lazily from
 * appContext, so prefs must not be read before onCreate runs. An inactivity timer calls the
 * registered LogoutListener once timeoutMillis pass with no restart.
 */
package com.lanredor.starbull

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.util.Log
import android.webkit.WebView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.pm.PackageInfoCompat
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.akexorcist.localizationactivity.core.LocalizationApplicationDelegate
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.realm.Migration
import com.lanredor.starbull.interfaces.LogoutListener
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.TraderActivityLifecycleCallbacks
import com.cioccarellia.ksprefs.KsPrefs
import com.cioccarellia.ksprefs.config.EncryptionType
import com.cioccarellia.ksprefs.config.model.AutoSavePolicy
import com.cioccarellia.ksprefs.config.model.CommitStrategy
import com.mikepenz.iconics.Iconics

import io.realm.Realm
import io.realm.RealmConfiguration

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class ATraderApp : MultiDexApplication() {
    /**
     * Must be set through registerSesstionListener before a timer fires, since the timer task
     * dereferences it with !!.
     */
    private var listener: LogoutListener? = null
    private var timer: Timer? = null
    /**
     * In milliseconds, as Timer.schedule expects: 1000*60*60 = 3,600,000
     * ms, which is one hour of inactivity.
     */
    var timeoutMillis : Long = 1000*60*60
    /**
     * Registered in onCreate; currentActivity() reads it through instance.
     */
    val mActivityLifecycleCallbacks = TraderActivityLifecycleCallbacks()

    private val localizationDelegate: LocalizationApplicationDelegate = LocalizationApplicationDelegate()

    init {
        instance = this
    }

    override fun attachBaseContext(base: Context) {
        MultiDex.install(this)
        localizationDelegate.setDefaultLanguage(
            base,
            Locale.ENGLISH
        )
        // The delegate wraps base so resources resolve with the chosen locale rather than only the
        // device one.
        super.attachBaseContext(localizationDelegate.attachBaseContext(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localizationDelegate.onConfigurationChanged(this)
    }

    override fun getApplicationContext(): Context {
        return localizationDelegate.getApplicationContext(super.getApplicationContext())
    }

    override fun getResources(): Resources {
        return localizationDelegate.getResources(baseContext, super.getResources())
    }

    companion object {
        /**
         * Built on first access from appContext; reading it before onCreate assigns appContext
         * throws UninitializedPropertyAccessException.
         */
        val prefs by lazy {
            KsPrefs(appContext) {
                encryptionType = EncryptionType.PlainText()
                autoSave = AutoSavePolicy.AUTOMATIC
                commitStrategy = CommitStrategy.APPLY
            }
        }

        lateinit var appContext: Context
        var instance: ATraderApp? = null
        lateinit var mainActivity: MainActivity
        var isDedicatedApp = false


        fun getVersionName() : String{
            // A null versionName comes back as an empty string.
            return appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
        }
        fun getVersionCode() : String{
            val version = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            return PackageInfoCompat.getLongVersionCode(version).toString()
        }
        fun getAppName(ctx : Context,pkgName : String?): String {
            var label = "";
            try {
                // An unknown package leaves the label empty; a null pkgName throws at !! and is
                // not caught here.
                label = ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkgName!!,0)).toString()
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return label
        }

        val isDarkModeOn: Boolean
            get() = appContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

        fun currentActivity(): Activity? {
            return instance!!.mActivityLifecycleCallbacks.currentActivity
        }

        fun isMainInitialized(): Boolean{
            // Lets callers check the lateinit mainActivity before reading it, which would
            // otherwise throw.
            return ::mainActivity.isInitialized
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks)

        // Must come before the prefs read below, because prefs builds itself from appContext.
        appContext = this

        Iconics.init(applicationContext)
        Realm.init(this)

        // Realm instances opened with the default configuration check the stored schema against
        // REALM_SCHEMA_VERSION and use Migration to update older data.
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .schemaVersion(Constants.REALM_SCHEMA_VERSION)
                .migration(Migration())
                .build()
        )

        // With no stored value the default false selects MODE_NIGHT_NO.
        val isNightModeOn = prefs.pull(Constants.IS_Night_Mode, false);
        if (isNightModeOn)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // prevent night mode messing with WebView rendering
        try {
            // The instance is thrown away, and any failure is only logged so startup goes on.
            WebView(applicationContext)
        } catch (e: Exception) {
            Log.e(
                ContentValues.TAG,
                "Got exception while trying to instantiate WebView to avoid night mode issue. Ignoring problem.",
                e
            )
        }
    }

    fun startUserSession() {
        //cancel any existing timer
        cancelTimer();

        //recreate timer
        timer = Timer();
        // A single-shot task that runs on the Timer's own background thread, so onSessionLogout is
        // not called on the main thread.
        timer?.schedule(object: TimerTask() {
            override fun run() {
                listener!!.onSessionLogout()
            }
        }, timeoutMillis)
    }

    fun registerSesstionListener(listener: LogoutListener) {
        this.listener = listener;
    }

    fun onUserInteracted() {
        // Each interaction throws away the pending countdown and starts a full timeoutMillis wait
        // again.
        startUserSession()
    }

    fun cancelTimer() {
        // A cancelled Timer cannot schedule again, which is why startUserSession creates a new
        // one.
        timer?.apply { cancel() }
    }
}
