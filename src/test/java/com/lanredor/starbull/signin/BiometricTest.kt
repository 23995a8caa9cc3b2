/*
 * Robolectric tests of the biometric side of sign-in. They check whether the login shortcut, the
 * first-run enrolment alert and the settings fingerprint section appear, depending on what the
 * shadowed BiometricManager reports. A further test checks that a password encrypted by
 * CryptographyManager survives a round trip through shared preferences. Each UI test starts from
 * SignIn.fresh(), sets the sensor answer before the screen that checks it is built, logs in
 * through the SignIn helpers, and then reads views and the isFirstRun and isBiometricEnabled
 * preferences. tearDown clears preferences so those flags do not carry over into the next test.
 */
package com.lanredor.starbull.signin

import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.utils.CryptographyManager
import com.lanredor.starbull.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    @After
    fun tearDown() = AppDriver.clearPrefs()

    /**
     * Sets the canAuthenticate answer of the Robolectric shadow behind the platform
     * BiometricManager. Each test calls it before building the login screen or logging in, so the
     * app sees the chosen answer when it looks for a sensor.
     */
    private fun deviceReportsBiometrics(yes: Boolean) =
        Shadow.extract<ShadowBiometricManager>(
            ATraderApp.appContext.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        ).setCanAuthenticate(yes)

    /**
     * Selects the settings entry in the drawer, then polls until the fingerprint section is
     * attached before reading it. Without that wait, findViewById could return null and the !!
     * would fail. The returned visibility is compared with View.GONE or View.VISIBLE by the
     * callers.
     */
    private fun fingerprintSection(main: MainActivity): Int {
        main.binding.slider.setSelection(Constants.NAV_ID_SETTING, true)
        AppDriver.idleUntil { main.findViewById<View>(R.id.cl_finger_printer)?.isAttachedToWindow == true }
        return main.findViewById<View>(R.id.cl_finger_printer)!!.visibility
    }

    @Test
    fun withoutASensorNoBiometricLoginOrEnrolmentIsOffered() {
        SignIn.fresh()
        deviceReportsBiometrics(false)
        val login = SignIn.loginScreen()
        assertEquals(View.GONE, login.findViewById<View>(R.id.tv_use_biometrics)!!.visibility)
        val name = SignIn.newLogin("bio1")
        val main = SignIn.loginToMain(login, name, "bio1")
        // The first run after a login would offer enrolment; without a sensor it is only marked done.
        assertFalse(ATraderApp.prefs.pull("isFirstRun", true))
        // No enrolment alert is showing after login, because without a sensor the offer is
        // skipped.
        assertNull(SignIn.alertSaying(main.getString(R.string.biometric_confirm_content)))
        // Without a sensor the settings page hides the fingerprint section as well.
        assertEquals(View.GONE, fingerprintSection(main))
    }

    @Test
    fun withASensorEnrolmentIsOfferedOnceAndCanBeDeclined() {
        SignIn.fresh()
        deviceReportsBiometrics(true)
        val name = SignIn.newLogin("bio2")
        val main = SignIn.loginToMain(SignIn.loginScreen(), name, "bio2")
        // With a sensor, the first login after a fresh start shows the enrolment offer; the !!
        // fails the test if it never appears.
        val offer = SignIn.waitForAlert(main.getString(R.string.biometric_confirm_content))!!
        // The alert is titled with the server name, as other sign-in alerts are.
        assertEquals("Starbull Demo", shadowOf(offer).title.toString())
        // Declining goes through the negative button.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(ATraderApp.prefs.pull("isFirstRun", true))
        // Declining marks the first run as done, so the offer is not repeated, and leaves
        // biometrics off.
        assertFalse(ATraderApp.prefs.pull("isBiometricEnabled", false))
        // Even after the offer is declined, a device with a sensor still shows the fingerprint
        // section in settings.
        assertEquals(View.VISIBLE, fingerprintSection(main))
    }

    @Test
    fun theStoredCiphertextDecryptsToThePassword() {
        val context = ATraderApp.appContext
        // A plain 256-bit software AES key from the JCA stands in for a biometric-bound key, so
        // the test needs no prompt.
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val manager = CryptographyManager()
        // A GCM cipher set up for encryption picks its own IV, which the stored wrapper has to
        // carry for decryption to work later.
        val encrypt = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
        manager.persistCiphertextWrapperToSharedPrefs(
            manager.encryptData("s3cret", encrypt), context, "biometric_prefs", Context.MODE_PRIVATE, "ciphertext_wrapper"
        )
        val stored = manager.getCiphertextWrapperFromSharedPrefs(context, "biometric_prefs", Context.MODE_PRIVATE, "ciphertext_wrapper")!!
        // The decrypting cipher is rebuilt from the stored IV with a 128-bit tag length; a wrong
        // IV or key would fail the GCM tag check instead of returning the password.
        val decrypt = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, stored.initializationVector)) }
        assertEquals("s3cret", manager.decryptData(stored.ciphertext, decrypt))
        // Reading a key name that was never written gives null.
        assertNull(manager.getCiphertextWrapperFromSharedPrefs(context, "biometric_prefs", Context.MODE_PRIVATE, "other"))
    }
}
