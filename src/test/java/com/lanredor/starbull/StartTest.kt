package com.lanredor.starbull

import android.widget.TextView
import com.lanredor.starbull.view.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherFetchesTheDirectoryAndOpensTheLoginScreen() {
        AppDriver.startBackEnd()
        val activity = AppDriver.follow(AppDriver.launcherIntent())
        assertTrue(activity is LoginActivity)
        val server = activity.findViewById<TextView>(R.id.text_server)!!
        // Compares the whole label, so both the prefix and the server name must match.
        assertEquals("Server: Starbull Demo", server.text.toString())
    }
}
