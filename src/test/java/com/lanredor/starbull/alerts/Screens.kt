package com.lanredor.starbull.alerts

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.Alerts
import backend.State
import backend.Trading
import com.google.gson.JsonObject
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.view.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Small steps through the app's screens shared by the alert and mail tests. */
object Screens {
    private var nextAlertId = 95000L

    /** Logs in as [user] and opens drawer item [navId]; returns the main screen and the fragment it shows. */
    inline fun <reified F : Fragment> open(navId: Long, user: String = "demo", pw: String = "demo123"): Pair<MainActivity, F> {
        AppDriver.startBackEnd()
        val main = AppDriver.login(user, pw) as MainActivity
        main.binding.slider.setSelection(navId, true)
        var fragment: F? = null
        assertTrue(AppDriver.idleUntil { fragment = main.supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull { it.isVisible }; fragment != null })
        return main to fragment!!
    }

    /** Lays the list out (the test has no real frame clock) and returns the row shown at [position]. */
    fun row(rv: RecyclerView, position: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        rv.scrollToPosition(position)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(view: View, id: Int): String = view.requireViewById<TextView>(id).text.toString()

    /** The activity [from] started last, started and set up. */
    fun next(from: Activity): Activity {
        var intent: android.content.Intent? = null
        assertTrue(AppDriver.idleUntil { intent = shadowOf(from).nextStartedActivity; intent != null })
        return AppDriver.start(intent!!)
    }

    fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun dialogMessage(d: AlertDialog?): String = d?.let { shadowOf(it).message?.toString() } ?: ""

    /** Texts of the snackbars shown on [activity]. */
    fun snackbars(activity: Activity): List<String> {
        val found = ArrayList<String>()
        fun walk(v: View) {
            if (v.id == R.id.snackbar_text && v is TextView) found.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    /** An alert made on the server's side (by a dealer or another device), without any message; returns its id. */
    fun serverAlert(account: String, symbolId: Int, symbolType: Int, condition: Int, price: Double, minutes: Int, enable: Boolean): Long =
        AppDriver.startBackEnd().let { synchronized(State) {
            val id = ++nextAlertId
            Alerts.alertsOf(account).add(JsonObject().apply {
                addProperty("id", id); addProperty("currencyId", symbolId); addProperty("symbolType", symbolType)
                addProperty("alertConditionType", condition); addProperty("price", price); addProperty("frequency", minutes)
                addProperty("enable", enable); addProperty("comment", "server")
            })
            id
        } }

    fun serverAlertOf(account: String, id: Long): JsonObject? = synchronized(State) { Alerts.alertsOf(account).firstOrNull { it["id"].asLong == id } }

    fun publish(account: String, token: Int, id: Long) = Trading.publish(account, token, "id", id)
}
