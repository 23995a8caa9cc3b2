package com.lanredor.starbull

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import backend.BackEnd
import com.lanredor.starbull.data.JedisClient
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket

/**
 * Runs the app as a person would: the back-end stand-in and Redis up, the launcher activity started from the
 * manifest's launcher intent, and each activity the app starts followed until it settles.
 */
object AppDriver {
    fun startBackEnd() {
        if (!redisUp()) {
            ProcessBuilder("redis-server", "stubs/redis.conf").inheritIO().start().waitFor()
            repeat(50) { if (!redisUp()) Thread.sleep(100) }
        }
        BackEnd.start()
    }

    /**
     * The app's objects and threads outlive each test's Application, so the Redis subscription an earlier test
     * started would still deliver every message (a deposit would count twice): ends it, as a new process would.
     */
    private fun endFeed() {
        JedisClient.unSubscribe(true)
        idleUntil(5000) { Thread.getAllStackTraces().keys.none { it.name == "subscriberThread" } }
    }

    /** Waits until the app's Redis subscription delivers a message (the feed publishes every second). */
    fun awaitRedis() {
        val heard = java.util.concurrent.atomic.AtomicBoolean()
        val ear = java.util.Observer { _, _ -> heard.set(true) }
        JedisClient.addObserver(ear)
        org.junit.Assert.assertTrue("Redis messages arrive", idleUntil(15000) { heard.get() })
        JedisClient.deleteObserver(ear)
    }

    private fun redisUp() = try { Socket("127.0.0.1", 6391).close(); true } catch (e: Exception) { false }

    /** Lets the main looper run the callbacks that background threads post, for about [millis]. */
    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until [done] holds or [millis] pass; returns whether it held. */
    fun idleUntil(millis: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** The manifest's launcher intent, for a start as from a new process (see [endFeed]). */
    fun launcherIntent(): Intent {
        endFeed()
        val context = RuntimeEnvironment.getApplication()
        return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    }

    /** Starts [intent]'s activity and follows every activity it starts; returns the one it settles on. */
    fun follow(intent: Intent, settleMillis: Long = 3000, maxMillis: Long = 30000): Activity {
        var activity = start(intent)
        val end = System.currentTimeMillis() + maxMillis
        while (System.currentTimeMillis() < end) {
            var next: Intent? = null
            idleUntil(settleMillis) { next = shadowOf(activity).nextStartedActivity; next != null }
            val started = next ?: break
            activity = start(started)
        }
        return activity
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** From the launcher through the login screen with [username] and [password]; returns the screen it settles on. */
    fun login(username: String = "demo", password: String = "demo123"): Activity {
        val login = follow(launcherIntent())
        login.findViewById<EditText>(R.id.et_username)!!.setText(username)
        login.findViewById<EditText>(R.id.et_password)!!.setText(password)
        login.findViewById<View>(R.id.btn_login)!!.performClick()
        var next: Intent? = null
        idleUntil(15000) { next = shadowOf(login).nextStartedActivity; next != null }
        return next?.let { follow(it) } ?: login
    }

    fun target(): File = File(System.getProperty("starbull.target", "target"))

    /**
     * ATraderApp.prefs outlives each test's Application (a lazy in a companion), so what one test stored is
     * still there in the next: this empties it, as on a fresh install.
     */
    fun clearPrefs() {
        val field = com.cioccarellia.ksprefs.KsPrefs::class.java.getDeclaredField("sharedPreferences")
        field.isAccessible = true
        (field.get(ATraderApp.prefs) as android.content.SharedPreferences).edit().clear().commit()
    }
}
