/*
 * Drives a login whose account has neither accepted the terms nor changed its password through
 * everything that follows sign-in: first the server's welcome alert, then the EULA dialog, and
 * only after that the forced password change. SignIn.fresh and SignIn.newLogin set up the back end
 * and give this test a login of its own. SignIn.loginToMain then walks from the login screen to a
 * filled main screen. The test checks three things in turn: declining the EULA logs out, accepting
 * without the agree box is refused, and accepting with it is recorded on the back end.
 */
package com.lanredor.starbull.signin

import android.content.DialogInterface
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import backend.State
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.view.ChangePasswordActivity
import com.lanredor.starbull.view.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TermsTest {
    /**
     * Clears the stored preferences, so the next test does not start with this test's login
     * already saved.
     */
    @After
    fun tearDown() = AppDriver.clearPrefs()

    @Test
    fun termsThenForcedChangeAfterLogin() {
        SignIn.fresh()
        // Both flags are set on the same login so the test can check their order: the forced
        // change must wait for the EULA.
        val name = SignIn.newLogin("pw1", terms = false, force = true)
        val main = SignIn.loginToMain(SignIn.loginScreen(), name, "pw1")

        // The server's after-login message, titled with the server name.
        val welcome = SignIn.waitForAlert("Welcome to the Starbull demo server.")!!
        assertEquals("Starbull Demo", shadowOf(welcome).title.toString())
        // The EULA; the forced change waits until it is answered.
        val forced = main.getString(R.string.force_change_pw)
        assertNotNull(SignIn.dialogWith(R.id.btn_decline))
        // While the EULA is up, the forced-change alert must not be showing yet.
        assertNull(SignIn.alertSaying(forced))

        // Declining logs out.
        SignIn.dialogWith(R.id.btn_decline)!!.findViewById<View>(R.id.btn_decline)!!.performClick()
        val login = AppDriver.follow(SignIn.started(main)!!)
        assertTrue(login is LoginActivity)
        // The back end must no longer hold a session for this user name.
        assertTrue(AppDriver.idleUntil { State.sessions.values.none { it.username == name } })

        // Accepting with the agree box unticked is refused and records nothing; ticked, it tells the server,
        // which then no longer asks.
        val main2 = SignIn.loginToMain(login, name, "pw1")
        val terms = SignIn.dialogWith(R.id.btn_accept)!!
        terms.findViewById<View>(R.id.btn_accept)!!.performClick()
        assertTrue(SignIn.toastSeen(main2.getString(R.string.check_agree_terms)))
        // Gives the dialog time to close if the refusal had let it through, so the isShowing check
        // that follows means something.
        AppDriver.idleFor(500)
        assertTrue(terms.isShowing)
        // Neither the app's own flag nor the back end's record may show the terms as accepted.
        assertFalse(AppManager.instance.isTermsAccepted || State.logins.getValue(name)["termsAccepted"].asBoolean)
        terms.findViewById<View>(R.id.chb_agree)!!.performClick()
        terms.findViewById<View>(R.id.btn_accept)!!.performClick()
        assertTrue(AppDriver.idleUntil { State.logins.getValue(name)["termsAccepted"].asBoolean })

        // Back on the screen, the forced change is asked for and leads to the change-password screen.
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // A pause followed by a resume stands for coming back to the main screen, and the test
        // expects the forced-change prompt to appear on that resume.
        instrumentation.runOnMainSync {
            instrumentation.callActivityOnPause(main2)
            instrumentation.callActivityOnResume(main2)
        }
        // A short wait is enough here: with termsAccepted now true on the back end, the EULA must
        // not come back.
        assertNull(SignIn.dialogWith(R.id.btn_accept, 500))
        SignIn.waitForAlert(forced)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(ChangePasswordActivity::class.java.name, SignIn.started(main2)!!.component!!.className)
    }
}
