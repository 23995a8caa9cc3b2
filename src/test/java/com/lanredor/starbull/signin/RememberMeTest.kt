/*
 * Tests remember-me. With the box checked, a login sets autoLogin and saves the password through
 * UnPwRepository. After a drawer log-out, the login screen comes back prefilled, and a launcher
 * start then goes straight to main and logs in by itself. The second test works UnPwRepository
 * directly: a repeated name keeps one entry with the newer password, and an unknown name gives an
 * empty string. It also shows that typing a saved name fills its password, and that a login
 * without remember-me removes only that user's saved password.
 */
package com.lanredor.starbull.signin

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.UnPwRepository
import com.lanredor.starbull.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RememberMeTest {
    @After
    fun tearDown() = AppDriver.clearPrefs()

    @Test
    fun rememberedLoginFillsTheFormAndTheNextStartGoesStraightToMain() {
        SignIn.fresh()
        val name = SignIn.newLogin("rm1")
        val login = SignIn.loginScreen()
        // The click checks the box; it has to happen before loginToMain because the login reads it
        // when the form is submitted.
        login.findViewById<CheckBox>(R.id.chb_remember)!!.performClick()
        val main = SignIn.loginToMain(login, name, "rm1")
        assertTrue(ATraderApp.prefs.pull("autoLogin", false))
        // The password is saved in the background, hence the polling rather than a direct read.
        assertTrue(AppDriver.idleUntil { UnPwRepository.getPassword(name) == "rm1" })

        // Logged out, the login screen offers the saved login.
        main.binding.slider.setSelection(Constants.NAV_ID_LOGOUT, true)
        // Follows the intent that main started after log-out, which leads back to the login
        // screen.
        val again = AppDriver.follow(SignIn.started(main)!!)
        val username = again.findViewById<AutoCompleteTextView>(R.id.et_username)!!
        assertEquals(name, username.text.toString())
        assertEquals("rm1", again.findViewById<EditText>(R.id.et_password)!!.text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.chb_remember)!!.isChecked)
        // The saved name is also offered in the username dropdown's adapter.
        assertTrue((0 until username.adapter.count).any { username.adapter.getItem(it) == name })

        // The next start logs in by itself.
        assertEquals("", AppManager.instance.loggedInUserId)
        // The empty user id asserted above shows the log-out cleared the session, so reaching main
        // here comes from the automatic login.
        val next = AppDriver.follow(AppDriver.launcherIntent()) as MainActivity
        // Waits until the account summary has been filled by the automatic login.
        assertTrue(AppDriver.idleUntil { next.binding.summaryInclude.tvAccount.text.isNotEmpty() })
        assertEquals(View.VISIBLE, next.binding.summaryInclude.tvAccount.visibility)
    }

    @Test
    fun savedLoginsAreLookedUpByNameAndDroppedByALoginWithoutRememberMe() {
        SignIn.fresh()
        UnPwRepository.setPwToDb("demo", "demo123")
        UnPwRepository.setPwToDb("zed", "z1")
        // A second save for "zed" replaces its password instead of adding a second entry.
        UnPwRepository.setPwToDb("zed", "z2")
        assertTrue(AppDriver.idleUntil { UnPwRepository.getPassword("zed") == "z2" })
        assertEquals(1, UnPwRepository.getUserNames().count { it == "zed" })
        // An unknown name gives an empty string rather than null.
        assertEquals("", UnPwRepository.getPassword("nobody"))

        // Typing a saved name fills its password.
        val login = SignIn.loginScreen()
        SignIn.type(login.window.decorView, R.id.et_username, "zed")
        // Typing a saved username fills the password field at once, with no extra idling.
        assertEquals("z2", login.findViewById<EditText>(R.id.et_password)!!.text.toString())

        // The remember box is left unchecked here.
        SignIn.loginToMain(login, "demo", "demo123")
        // That login clears demo's saved password in the background, while zed's entry is left as
        // it was.
        assertTrue(AppDriver.idleUntil { UnPwRepository.getPassword("demo") == "" })
        assertEquals("z2", UnPwRepository.getPassword("zed"))
    }
}
