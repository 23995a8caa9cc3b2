package com.lanredor.starbull.signin

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import backend.State
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.view.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/** Steps of the sign-in screens shared by this package's tests. */
object SignIn {
    /** The back end up, the app as freshly installed, and every call to another host sent to the stand-in. */
    fun fresh() {
        AppDriver.startBackEnd()
        AppDriver.clearPrefs()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == "127.0.0.1" || uri.host == "localhost") listOf(Proxy.NO_PROXY)
                else listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", backend.BackEnd.port)))

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
    }

    private var made = 0

    /**
     * A login of its own on the stand-in, with one trading account of its own; returns its user name.
     */
    fun newLogin(password: String, demo: Boolean = true, terms: Boolean = true, force: Boolean = false): String =
        synchronized(State) {
            val name = "signin${++made}x${System.nanoTime() % 100000}"
            val id = ((State.accounts.keys.mapNotNull { it.toLongOrNull() }.maxOrNull() ?: 1000L) + 1).toString()
            State.accounts[id] = State.accounts.getValue("3001").deepCopy().apply {
                addProperty("id", id); addProperty("accountId", id); addProperty("demo", demo)
            }
            State.logins[name] = State.logins.getValue("newbie").deepCopy().apply {
                addProperty("username", name); addProperty("password", password); addProperty("email", "$name@example.com")
                addProperty("verified", true); addProperty("termsAccepted", terms); addProperty("forceChangePassword", force)
                add("accounts", com.google.gson.JsonArray().apply { add(id) })
            }
            name
        }

    fun loginScreen(): Activity = AppDriver.follow(AppDriver.launcherIntent())

    /** Types the name and password on the login screen and taps the login button. */
    fun submit(login: Activity, username: String, password: String) {
        login.findViewById<EditText>(R.id.et_username)!!.setText(username)
        login.findViewById<EditText>(R.id.et_password)!!.setText(password)
        login.findViewById<View>(R.id.btn_login)!!.performClick()
    }

    /** Submits and follows the app to the main screen, its account summary filled. */
    fun loginToMain(login: Activity, username: String, password: String): MainActivity {
        submit(login, username, password)
        val next = started(login, 20000)!!
        val main = AppDriver.follow(next) as MainActivity
        AppDriver.idleUntil(10000) { main.binding.summaryInclude.tvAccount.text.isNotEmpty() }
        return main
    }

    fun started(activity: Activity, millis: Long = 10000): Intent? {
        var next: Intent? = null
        AppDriver.idleUntil(millis) { next = shadowOf(activity).nextStartedActivity; next != null }
        return next
    }

    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The showing platform alert whose message is [message], if any. */
    fun alertSaying(message: String): AlertDialog? =
        shownDialogs().filterIsInstance<AlertDialog>().lastOrNull { shadowOf(it).message?.toString() == message }

    fun waitForAlert(message: String, millis: Long = 10000): AlertDialog? {
        var found: AlertDialog? = null
        AppDriver.idleUntil(millis) { found = alertSaying(message); found != null }
        return found
    }

    /** The showing dialog that holds a view with [id]. */
    fun dialogWith(id: Int, millis: Long = 10000): Dialog? {
        var found: Dialog? = null
        AppDriver.idleUntil(millis) { found = shownDialogs().lastOrNull { it.findViewById<View>(id) != null }; found != null }
        return found
    }

    fun toastSeen(text: String, millis: Long = 10000): Boolean = AppDriver.idleUntil(millis) { ShadowToast.showedToast(text) }

    fun type(root: View, id: Int, text: String) = root.findViewById<EditText>(id)!!.setText(text)
}
