/*
 * Tests changing the password and deleting the user, both reached from the settings screen,
 * against the in-process backend. Each test makes a new login, reaches settings through the
 * navigation slider, and checks the screen's own form errors before the server's refusals. It then
 * logs out and signs in again, checking the server's State maps to prove the change took effect.
 */
package com.lanredor.starbull.signin

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import backend.State
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.view.ChangePasswordActivity
import com.lanredor.starbull.view.LoginActivity
import com.lanredor.starbull.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Change password and delete my user, both reached from the settings screen. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    /**
     * Preferences are wiped after each test so a saved login or password does not carry into the
     * next one.
     */
    @After
    fun tearDown() = AppDriver.clearPrefs()

    private fun settings(main: MainActivity): View {
        // Selecting the settings item loads the screen asynchronously. The helper waits until the
        // change-password button is shown and returns that window's root view.
        main.binding.slider.setSelection(Constants.NAV_ID_SETTING, true)
        var root: View? = null
        AppDriver.idleUntil { root = main.findViewById(R.id.btn_change_password); root?.isShown == true }
        return root!!.rootView
    }

    private fun logOut(main: MainActivity): Activity {
        // Logging out starts the login screen; follow() brings it up and returns it.
        main.binding.slider.setSelection(Constants.NAV_ID_LOGOUT, true)
        return AppDriver.follow(SignIn.started(main)!!)
    }

    /**
     * Fills the three fields in the window's decor view, then submits the form.
     */
    private fun changeForm(screen: Activity, current: String, new: String, confirm: String) {
        SignIn.type(screen.window.decorView, R.id.et_current_password, current)
        SignIn.type(screen.window.decorView, R.id.et_new_password, new)
        SignIn.type(screen.window.decorView, R.id.et_confirm_password, confirm)
        screen.findViewById<View>(R.id.btn_change_password)!!.performClick()
    }

    @Test
    fun changedPasswordWorksAtTheNextLoginAndTheOldOneNoLonger() {
        SignIn.fresh()
        // demo = false makes a real account, which is why the delete button is hidden.
        val name = SignIn.newLogin("old1", demo = false)
        val main = SignIn.loginToMain(SignIn.loginScreen(), name, "old1")
        val root = settings(main)
        // A real (non-demo) account cannot delete itself.
        assertEquals(View.GONE, root.findViewById<View>(R.id.btn_delete_my_user)!!.visibility)
        root.findViewById<View>(R.id.btn_change_password)!!.performClick()
        val screen = AppDriver.start(SignIn.started(main)!!) as ChangePasswordActivity

        // Checks made on the screen, then the server's refusal.
        changeForm(screen, "", "new1", "new1")
        assertNotNull(SignIn.waitForAlert(screen.getString(R.string.error_current_password)))
        changeForm(screen, "old1", "new1", "new2")
        assertNotNull(SignIn.waitForAlert(screen.getString(R.string.error_confirm_does_not_match)))
        changeForm(screen, "bad", "new1", "new1")
        assertTrue(SignIn.toastSeen("Current password is incorrect"))
        assertFalse(screen.isFinishing)

        changeForm(screen, "old1", "new1", "new1")
        assertTrue(SignIn.toastSeen(screen.getString(R.string.password_change_successfully)))
        assertTrue(screen.isFinishing)
        // On success the screen finishes and the new password is saved in preferences.
        assertEquals("new1", ATraderApp.prefs.pull("password", ""))

        val login = logOut(main)
        SignIn.submit(login, name, "old1")
        // The old password is refused. The alert is dismissed so the same login screen can take
        // the new password.
        SignIn.waitForAlert("Invalid username or password")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val again = SignIn.loginToMain(login, name, "new1")
        assertTrue(State.sessions.values.any { it.username == name })
        assertTrue(again.binding.summaryInclude.tvAccount.text.isNotEmpty())
    }

    @Test
    fun demoUserDeletedAfterConfirmingThePasswordCannotLogInAgain() {
        SignIn.fresh()
        // This is a demo account by default, so the delete button is available.
        val name = SignIn.newLogin("del1")
        val main = SignIn.loginToMain(SignIn.loginScreen(), name, "del1")
        val root = settings(main)
        root.findViewById<View>(R.id.btn_delete_my_user)!!.performClick()
        val confirm = SignIn.dialogWith(R.id.et_password)!!
        val verify = confirm.findViewById<View>(R.id.btn_verify)!!

        // An empty password gives an alert and a wrong one gives a toast from the server; in both
        // cases the login still exists in State.logins.
        verify.performClick()
        assertNotNull(SignIn.waitForAlert(main.getString(R.string.error_req_Password)))
        SignIn.type(confirm.window!!.decorView, R.id.et_password, "wrong")
        verify.performClick()
        assertTrue(SignIn.toastSeen("Password is incorrect"))
        assertTrue(State.logins.containsKey(name))

        SignIn.type(confirm.window!!.decorView, R.id.et_password, "del1")
        verify.performClick()
        // The right password closes the dialog and removes the login on the server.
        assertTrue(AppDriver.idleUntil { !confirm.isShowing })
        assertFalse(State.logins.containsKey(name))

        val login = logOut(main)
        assertTrue(login is LoginActivity)
        SignIn.submit(login, name, "del1")
        // Signing in as the deleted user gives the generic error alert.
        assertNotNull(SignIn.waitForAlert("Something went wrong."))
    }
}
