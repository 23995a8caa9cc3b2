package com.lanredor.starbull.souk

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.view.MainActivity
import org.junit.Assert.assertTrue
import com.mikepenz.materialdrawer.util.getDrawerItem
import org.robolectric.Shadows.shadowOf

/** Steps through the app's screens shared by the news and e-Souk tests. */
object Ui {
    /** Logs in as demo and opens drawer item [navId]; returns the main screen and the fragment it shows. */
    inline fun <reified F : Fragment> open(navId: Long): Pair<MainActivity, F> {
        AppDriver.startBackEnd()
        val main = AppDriver.login() as MainActivity
        assertTrue(AppDriver.idleUntil { main.binding.slider.getDrawerItem(navId) != null })
        main.binding.slider.setSelection(navId, true)
        var fragment: F? = null
        assertTrue(AppDriver.idleUntil { fragment = main.supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull { it.isVisible }; fragment != null })
        return main to fragment!!
    }

    /** Lays the list out (the test has no frame clock) and returns the row at [position]. */
    fun row(rv: RecyclerView, position: Int): View {
        repeat(2) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 20000)
        }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id)!!.text.toString()

    fun rv(root: View, id: Int): RecyclerView = root.findViewById<RecyclerView>(id)!!

    /** The intent [from] started last, waited for. */
    fun started(from: Activity): Intent {
        var intent: Intent? = null
        assertTrue(AppDriver.idleUntil { intent = shadowOf(from).nextStartedActivity; intent != null })
        return intent!!
    }
}
