/*
 * Drives the demo sign-up from the login screen. The register button starts the form with ParentID
 * "100". A missing required field and a server refusal each keep the form open, and a valid
 * submission closes it. The test then logs in with the unverified account, which leads to the
 * verification dialog. There it resends the token, tries a bad token and then the real one, and
 * finally logs in to main. The backend's State and Accounts objects are read directly to see what
 * the server stored and to get the real token. A second test checks that the real-account button
 * loads the backend's page in a WebView.
 */
package com.lanredor.starbull.signin

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import backend.Accounts
import backend.BackEnd
import backend.State
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.view.RegisterActivity
import com.lanredor.starbull.view.RegisterRealActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @After
    fun tearDown() = AppDriver.clearPrefs()

    @Test
    fun registerADemoAccountVerifyTheEmailAndLogIn() {
        SignIn.fresh()
        val login = SignIn.loginScreen()
        val register = login.findViewById<View>(R.id.register_btn)!!
        assertEquals(View.VISIBLE, register.visibility)
        register.performClick()
        val intent = SignIn.started(login)!!
        assertEquals("100", intent.getStringExtra("ParentID"))
        val form = AppDriver.start(intent) as RegisterActivity
        // The username is made unique from nanoTime modulo 1,000,000. For example, 123456789012
        // gives "reg789012", so reruns against the same backend state do not hit a taken name.
        val name = "reg${System.nanoTime() % 1000000}"
        val email = "$name@example.com"
        val root = form.window.decorView
        SignIn.type(root, R.id.et_last_name, "Reg")
        SignIn.type(root, R.id.et_email, email)
        SignIn.type(root, R.id.et_username, name)
        SignIn.type(root, R.id.et_phone, "5550100")
        // The first name is deliberately left empty so that the first submission fails validation.
        SignIn.type(root, R.id.et_password, "pw1")
        // A required field left empty shows its error and sends nothing.
        root.findViewById<View>(R.id.btn_register)!!.performClick()
        assertTrue(SignIn.waitForAlert(form.getString(R.string.error_req_FullName)) != null)
        // Waits half a second, so that a request, had one been sent, would have had time to reach
        // the backend before the next check.
        AppDriver.idleFor(500)
        // Neither a backend login under the new name nor a closing form may exist after the failed
        // validation.
        assertFalse(State.logins.containsKey(name) || form.isFinishing)
        SignIn.type(root, R.id.et_first_name, "Rana")
        // A refusal is shown over the form, which stays open.
        SignIn.type(root, R.id.et_username, "demo")
        root.findViewById<View>(R.id.btn_register)!!.performClick()
        // "demo" already exists on the backend, so the server refuses the request and the form
        // stays open.
        assertTrue(SignIn.waitForAlert("User name already taken") != null && !form.isFinishing)
        SignIn.type(root, R.id.et_username, name)
        root.findViewById<View>(R.id.btn_register)!!.performClick()
        // A successful registration finishes the form, and the toast names the address the token
        // went to.
        assertTrue(AppDriver.idleUntil { form.isFinishing })
        assertTrue(SignIn.toastSeen("Account created. A verification token was sent to $email"))

        // Not verified yet: the login's answer opens the verification dialog.
        SignIn.submit(login, name, "pw1")
        SignIn.waitForAlert("Email not verified")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The verification dialog is found by its token field; the !! fails the test if
        // acknowledging the alert did not open it.
        val verify = SignIn.dialogWith(R.id.et_token)!!
        val dialogRoot = verify.window!!.decorView
        SignIn.type(dialogRoot, R.id.et_email, email)
        dialogRoot.findViewById<View>(R.id.btn_resend)!!.performClick()
        assertTrue(SignIn.toastSeen("A new verification token was sent to $email"))
        // A malformed token brings an error alert while the dialog stays showing.
        SignIn.type(dialogRoot, R.id.et_token, "000000x")
        dialogRoot.findViewById<View>(R.id.btn_verify)!!.performClick()
        assertTrue(SignIn.waitForAlert("Invalid verification token") != null && verify.isShowing)
        // The token is read from the backend only after the resend, so it is whatever the backend
        // holds at this point.
        SignIn.type(dialogRoot, R.id.et_token, Accounts.tokens.getValue(email))
        dialogRoot.findViewById<View>(R.id.btn_verify)!!.performClick()
        assertTrue(AppDriver.idleUntil { !verify.isShowing })
        // The backend's stored login record now carries verified = true.
        assertTrue(State.logins.getValue(name)["verified"].asBoolean)

        val main = SignIn.loginToMain(login, name, "pw1")
        // The verified new account reaches main and shows a 10,000.00 balance.
        assertEquals("10,000.00", main.binding.summaryInclude.tvBalance.text.toString().trim())
    }

    @Test
    fun theRealAccountButtonOpensTheServersPage() {
        SignIn.fresh()
        val login = SignIn.loginScreen()
        val real = login.findViewById<View>(R.id.btn_real)!!
        assertEquals(View.VISIBLE, real.visibility)
        real.performClick()
        val page = AppDriver.start(SignIn.started(login)!!) as RegisterRealActivity
        val web = page.findViewById<WebView>(R.id.web_view)!!
        // The shadow records the last URL loaded. The expected URL is built from BackEnd.port, so
        // the check follows whatever port the backend is running on.
        assertEquals("http://127.0.0.1:${BackEnd.port}/real-account", shadowOf(web).lastLoadedUrl)
    }
}
