package com.lanredor.starbull.signin

import android.content.DialogInterface
import backend.State
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.view.LoginActivity
import com.mikepenz.materialdrawer.util.getDrawerItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @After
    fun tearDown() = AppDriver.clearPrefs()

    @Test
    fun loginOpensMainWithTheAccountSummaryAndCompletesOnce() {
        SignIn.fresh()
        val main = SignIn.loginToMain(SignIn.loginScreen(), "demo", "demo123")
        // The session that login opened is carried to the later calls: accounts, standing, policies, symbols.
        assertEquals("D-1001", main.binding.summaryInclude.tvAccount.text.toString())
        assertEquals("10,000.00", main.binding.summaryInclude.tvBalance.text.toString().trim())
        assertEquals(listOf("1001", "1002"), UserRepository.accounts.map { it.id }.sorted())
        assertEquals("1001", AppManager.instance.loggedInUserId)
        assertTrue(State.sessions.values.any { it.username == "demo" })
        assertTrue(AppDriver.idleUntil { SymbolsRepository.getSymbolByName("EURUSD")?.currencyPolicy != null })
        // The generic policy enables the e-Souk, which adds its drawer item.
        assertTrue(AppDriver.idleUntil { main.binding.slider.getDrawerItem(Constants.NAV_ID_SOUK) != null })

        // The callback handed to login hears exactly one outcome.
        var completions = 0
        UserRepository.login("demo", "demo123", object : RequestCallBack {
            override fun onSuccess(message: String) { completions++ }
            override fun onFailure(throwable: Throwable) { completions++ }
        })
        AppDriver.idleUntil(10000) { completions > 0 }
        AppDriver.idleFor(1500)
        assertEquals(1, completions)
    }

    @Test
    fun loginErrorsAreShownAsTheCodeMapsThem() {
        SignIn.fresh()
        val login = SignIn.loginScreen() as LoginActivity

        // An empty field: its toast, and no request.
        SignIn.submit(login, "", "x")
        assertTrue(SignIn.toastSeen(login.getString(R.string.empty_username_warning)))
        SignIn.submit(login, "demo", "")
        assertTrue(SignIn.toastSeen(login.getString(R.string.empty_password_warning)))

        // Wrong password: the server's message, titled with the server name.
        SignIn.submit(login, "demo", "wrong")
        val wrong = SignIn.waitForAlert("Invalid username or password")
        assertNotNull(wrong)
        assertEquals("Starbull Demo", shadowOf(wrong).title.toString())
        wrong!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // "not found" in the server's text becomes a general message.
        SignIn.submit(login, "nobody", "x")
        assertNotNull(SignIn.waitForAlert("Something went wrong."))
        // So does a failure that carries no message.
        SignIn.alertSaying("Something went wrong.")!!.dismiss()
        (UserRepository::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(UserRepository) as RequestCallBack)
            .onFailure(java.net.SocketTimeoutException())
        assertNotNull(SignIn.waitForAlert("Something went wrong."))

        // "Email not verified" opens the verification dialog once acknowledged.
        SignIn.submit(login, "newbie", "newbie123")
        val unverified = SignIn.waitForAlert("Email not verified")!!
        assertNull(SignIn.dialogWith(R.id.et_token, 0))
        unverified.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNotNull(SignIn.dialogWith(R.id.et_token))
        assertTrue(SignIn.started(login, 0) == null)

        // A gateway's HTML page instead of the accounts: the request failed, in the app's words.
        backend.BackEnd.gatewayDown.add("api/users")
        try {
            SignIn.submit(login, "demo", "demo123")
            assertNotNull(SignIn.waitForAlert(login.getString(R.string.request_error_msg)))
        } finally {
            backend.BackEnd.gatewayDown.clear()
        }

        // An unreachable server: the connection error is put in the app's words.
        backend.BackEnd.stop()
        try {
            SignIn.submit(login, "demo", "demo123")
            assertNotNull(SignIn.waitForAlert(login.getString(R.string.failed_connect_server), 20000))
        } finally {
            backend.BackEnd.start()
        }
    }
}
