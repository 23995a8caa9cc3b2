/*
 * Each test logs a fresh account into main, ends the session one way, and then checks that main
 * started LoginActivity within a timeout. The backend's State.sessions, UserRepository.job,
 * UserRepository.isLogedout and AppManager's logged-in user id confirm the teardown on the server
 * and client sides. Tests that stop the backend or mark paths as gateway pages restore them in
 * finally blocks so later tests get a working server.
 */
package com.lanredor.starbull.signin

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.view.MotionEvent
import androidx.test.platform.app.InstrumentationRegistry
import backend.BackEnd
import backend.State
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.RedisReflection
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.view.LoginActivity
import com.lanredor.starbull.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ways a session ends: the drawer's log-out, a failed heartbeat, an hour without interaction, the background. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @After
    fun tearDown() = AppDriver.clearPrefs()

    /**
     * Creates a new login, signs it in and returns its name with the main activity it reached.
     */
    private fun loggedIn(): Pair<String, MainActivity> {
        SignIn.fresh()
        val name = SignIn.newLogin("s1")
        return name to SignIn.loginToMain(SignIn.loginScreen(), name, "s1")
    }

    /**
     * Waits up to millis for main to start an activity and compares its class name with
     * LoginActivity; a null intent fails the assertion.
     */
    private fun backAtLogin(main: MainActivity, millis: Long = 15000) =
        assertEquals(LoginActivity::class.java.name, SignIn.started(main, millis)?.component?.className)

    @Test
    fun logOutFromTheDrawerEndsTheSession() {
        val (name, main) = loggedIn()
        assertTrue(State.sessions.values.any { it.username == name })
        main.binding.slider.setSelection(Constants.NAV_ID_LOGOUT, true)
        backAtLogin(main)
        // The backend drops the session after the log-out, which may happen after the navigation,
        // hence the polling.
        assertTrue(AppDriver.idleUntil { State.sessions.values.none { it.username == name } })
        assertTrue(UserRepository.isLogedout)
        assertEquals("", AppManager.instance.loggedInUserId)
    }

    @Test
    fun aFailedHeartbeatLogsOut() {
        val (_, main) = loggedIn()
        // A heartbeat job is running once login completes.
        assertTrue(UserRepository.job != null)
        BackEnd.stop()
        try {
            UserRepository.callHeartBeat()
            // The heartbeat fails against the stopped backend, which logs out; the longer timeout
            // allows for the failed connection.
            backAtLogin(main, 30000)
            // The failed heartbeat also clears the job.
            assertNull(UserRepository.job)
        } finally {
            BackEnd.start()
        }
    }

    /** A gateway's HTML page instead of the server's reply: the heartbeat stops, and the log-out still leaves. */
    @Test
    fun gatewayPagesStopTheHeartbeatAndLetTheUserLogOut() {
        val (_, main) = loggedIn()
        BackEnd.gatewayDown.addAll(listOf("api/heartbeat", "api/logout"))
        try {
            UserRepository.callHeartBeat()
            // A gateway page in place of the heartbeat reply ends the job.
            assertTrue(AppDriver.idleUntil { UserRepository.job == null })
            main.binding.slider.setSelection(Constants.NAV_ID_LOGOUT, true)
            // The log-out call gets a gateway page too, yet navigation back to login still
            // happens.
            backAtLogin(main)
        } finally {
            BackEnd.gatewayDown.clear()
        }
    }

    @Test
    fun anHourWithoutInteractionLogsOut() {
        val (name, main) = loggedIn()
        val app = main.application as ATraderApp
        // The default idle timeout is one hour (3,600,000 ms); it is lowered to 300 ms so that the
        // test finishes quickly.
        assertEquals(3_600_000L, app.timeoutMillis)
        app.timeoutMillis = 300
        // A touch restarts the countdown; nothing more happens before it runs out.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // With no further touches, the 300 ms run out and main goes back to login.
        backAtLogin(main)
        assertTrue(AppDriver.idleUntil { State.sessions.values.none { it.username == name } })
    }

    @Test
    fun theBackgroundDisconnectsAndTheReturnAsksForLogin() {
        val (_, main) = loggedIn()
        val am = shadowOf(main.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // Reports another app's home as the top task, so the running-task check made on pause sees
        // the app as left.
        am.setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName("org.other", "org.other.Home") }))
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // The pause is delivered on the main thread, as the lifecycle callback requires.
        instrumentation.runOnMainSync { instrumentation.callActivityOnPause(main) }
        assertTrue(main.isInBackground)
        // Five seconds in the background drop the Redis link and the heartbeat.
        assertTrue(AppDriver.idleUntil(8000) { ATraderApp.prefs.pull("isLogout", false) })
        // The Redis link is marked logged out and the heartbeat job is gone.
        assertTrue(RedisReflection.isLoggedOut)
        assertNull(UserRepository.job)
        am.setTasks(emptyList())
        // With no tasks reported, resuming main sends the user back to the login screen.
        instrumentation.runOnMainSync { instrumentation.callActivityOnResume(main) }
        backAtLogin(main)
    }
}
