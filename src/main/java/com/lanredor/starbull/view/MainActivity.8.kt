package com.lanredor.starbull.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.model.response.BaseResponse
import com.lanredor.starbull.databinding.DialogAcceptTermsBinding
import com.lanredor.starbull.utils.BiometricPromptUtils
import com.lanredor.starbull.utils.CryptographyManager
import com.lanredor.starbull.utils.fivestarsdialog.FiveStarsDialog
import java.util.Calendar
import java.util.Date
import java.util.Observer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity(), View.OnClickListener, Observer {

    //region VARIABLES

    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    private var acceptTermsShowed: Boolean = false
    private lateinit var cryptographyManager: CryptographyManager
    //endregion

    //region == Functions declaration List ==

    private fun onTermsAgreeClicked(dialogBinding: DialogAcceptTermsBinding, d: AlertDialog, view: View){
        // If the box is unchecked, the dialog stays open and no request is sent.
        if(dialogBinding.chbAgree.isChecked){
            d.dismiss()
            acceptTermsRequest()
        }else{
            Toast.makeText(this@MainActivity, getString(R.string.check_agree_terms), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Declining the terms logs the user out instead of continuing.
     */
    private fun onTermsCancelClicked(d: AlertDialog, view: View){
        d.dismiss()
        logOut()
    }

    /**
     * Returning true consumes every key while the terms dialog is open, so back cannot dismiss it.
     * Only back shows the reminder toast.
     */
    private fun onTermsBackKey(dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean{
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Toast.makeText(this@MainActivity, getString(R.string.accept_terms), Toast.LENGTH_SHORT).show()
        }
        return true
    }

    private fun showForceChangePwAlert(){
        if(AppManager.getInstance().forceChangePw){
            // This alert is held back while the terms dialog is pending, so the two never overlap.
            if(!acceptTermsShowed) {
                val message = getString(R.string.force_change_pw)
                AlertDialog.Builder(this)
                        .setTitle(ATraderApp.prefs.pull("selectedServerName", "Demo Server"))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            startActivity(Intent(this, ChangePasswordActivity::class.java))
                        }
                        .show()
            }
        }
    }

    private fun acceptTermsRequest() {
        showProgressHUD()
        val call = RetrofitClient.getApiInterface().acceptTerms()

        call.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                hideProgressHUD()
                val code = response.code()
                // Only 200 and 201 count as success. Other codes pass the error body, which may be
                // null, to showError.
                if (code == 200 || code == 201) {
                    val result = response.body()
                    if (result != null) {
                        var message = result.message
                        // The terms are marked accepted only when the body carries a non-empty
                        // message. An empty message leaves both flags unchanged.
                        if (message.isNotEmpty()) {
                            // The match ignores case. Raw connection errors are replaced with the
                            // localized text.
                            if (message.contains("failed to connect to", true)) {
                                message = ATraderApp.appContext.getString(R.string.failed_connect_server)
                            }
                            Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                            AppManager.getInstance().termsAccepted = true
                            acceptTermsShowed = false
                        }
                    }
                } else {
                    AppManager.getInstance().showError(response.errorBody()?.string())
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                hideProgressHUD()
                AppManager.getInstance().showError(t.toString())
            }
        })
    }

    fun drawerLockClosed(isLocked: Boolean) {
        if (isLocked) {
            actionBarDrawerToggle.isDrawerIndicatorEnabled = false
            binding.slider.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            // While the drawer is locked, the toolbar icon acts as a back action. It switches to
            // Esouk and restores the normal drawer state.
            actionBarDrawerToggle.setToolbarNavigationClickListener {
                switchToEsouk()
                actionBarDrawerToggle.isDrawerIndicatorEnabled = true
                binding.slider.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
        } else {
            actionBarDrawerToggle.isDrawerIndicatorEnabled = true
            binding.slider.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    private fun showBiometricAlert() {
        AlertDialog.Builder(this)
                .setTitle(ATraderApp.prefs.pull("selectedServerName", "Demo Server"))
                .setMessage(getString(R.string.biometric_confirm_content))
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    showBiometricPrompt()
                }
                .setNegativeButton(android.R.string.no) { _, _ ->
                    ATraderApp.prefs.push("isFirstRun", false)
                }
                .show()
    }

    private fun showRatingDialog() {
        val installedDate = ATraderApp.prefs.pull("installedDate", 0L)
        val currentDate = Date(System.currentTimeMillis())
        // The first call only records the install date. The rating dialog can appear only on a
        // later call, once that date is stored.
        if (installedDate == 0L) {
            ATraderApp.prefs.push("installedDate", currentDate.time)
        } else {
            // This runs at most once, because "ratedBefore" is set right after the preference
            // reset below.
            if (!ATraderApp.prefs.pull("ratedBefore", false)) {
                enableRating()
                ATraderApp.prefs.push("ratedBefore", true)
            }
            val installed = Date(installedDate)
            val diff = Calendar.getInstance().timeInMillis - installed.time
            // The Long division already truncates to whole days, so the floor changes nothing. For
            // example, 6 days 23 hours gives 6 and shows no dialog, while 7 days 1 hour gives 7
            // and shows it.
            if (Math.floor((diff / (1000 * 60 * 60 * 24)).toDouble()) >= 7) {
                val serverName = ATraderApp.prefs.pull("selectedServerName", "Trading Platform")
                val fiveStarsDialog = FiveStarsDialog(this, "feedback@vendor.example")
                fiveStarsDialog.setRateText("Tap a star to rate it on the store.").setTitle("Enjoying $serverName?")
                        .setForceMode(false)
                        .setUpperBound(4)
                        .setNegativeReviewListener(RatingNegativeReviewListener(serverName, this))
                        .setReviewListener(RatingReviewListener())
                        .showAfter(0)
            }
        }
    }

    private fun enableRating() {
        val name = packageName
        // This writes to the preferences file named by the package name rather than to
        // ATraderApp.prefs. Only the "disabled" key is cleared.
        val sharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)
        sharedPreferences.edit {
            putBoolean("disabled", false)
        }
    }

    private fun showAfterLoginAlert() {
        val afterLoginMsg = ATraderApp.prefs.pull("selectedServerAfterLoginMessage", "")
        // When no after-login message is stored, no dialog is shown.
        if(afterLoginMsg.isNotEmpty()){
            AlertDialog.Builder(this)
                    .setTitle(ATraderApp.prefs.pull("selectedServerName", "Demo Server"))
                    .setMessage(afterLoginMsg)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .show()
        }
    }

    private fun showBiometricPrompt() {
        val secretKeyName = getString(R.string.secret_key_name)
        // encryptAndStorePassword uses this lateinit field, so it must be assigned before
        // authentication succeeds.
        cryptographyManager = CryptographyManager()
        val cipher = cryptographyManager.getInitializedCipherForEncryption(secretKeyName)
        val activity = this@MainActivity as AppCompatActivity
        val biometricPrompt = BiometricPromptUtils.createBiometricPrompt(activity, BiometricSuccessHandler(this), BiometricErrorHandler(this))
        val promptInfo = BiometricPromptUtils.createPromptInfo(activity)
        // The cipher is bound to the prompt and becomes usable for encryption only after the user
        // authenticates.
        biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * error occurred; notify the user that the user's password
     * has not been saved.
     *
     * @param errorString message detailing the nature of the authentication failure
     */
    internal fun authFailed(errorString: String?) {
        Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show()
        // Any authentication error turns the biometric option off.
        ATraderApp.prefs.push("isBiometricEnabled", false)
    }

    /**
     * If the fingerprint was validated successfully, encrypts the stored
     * password and persists the ciphertext.
     *
     * @param authResult the token for authorizing the use of the CryptoObject
     *                   used to create BiometricPrompt in previous step
     */
    internal fun encryptAndStorePassword(authResult: BiometricPrompt.AuthenticationResult) {
        ATraderApp.prefs.push("isBiometricEnabled", true)
        val cipher = authResult.cryptoObject?.cipher
        val plaintext = ATraderApp.prefs.pull("password", "")
        // The saved password is encrypted with the cipher unlocked by the prompt. Without a
        // cipher, no ciphertext is written.
        if (cipher != null) {
            val ciphertextWrapper = cryptographyManager.encryptData(plaintext, cipher)
            cryptographyManager.persistCiphertextWrapperToSharedPrefs(
                    ciphertextWrapper,
                    applicationContext,
                    "biometric_prefs",
                    Context.MODE_PRIVATE,
                    "ciphertext_wrapper")
        }
    }

    inner class ActionBarCallBack : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Window.statusBarColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                window.statusBarColor = this@MainActivity.getThemeColor(R.attr.colorPrimaryDark, ContextCompat.getColor(this@MainActivity, R.color.colorPrimaryDark))
            }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false means the action mode menu is never updated after creation.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            if (Build.VERSION.SDK_INT >= 21) {
                // This puts back the transparent status bar once the action mode ends.
                window.statusBarColor = Color.TRANSPARENT
            }
        }

        // Resolves a color theme attribute, falling back to def when it is not set
        private fun Context.getThemeColor(attr: Int, def: Int = 0): Int {
            val value = TypedValue()
            return if (theme.resolveAttribute(attr, value, true)) {
                // A non-zero resourceId means the attribute points to a color resource. Otherwise
                // data holds the color value itself.
                if (value.resourceId != 0) {
                    ResourcesCompat.getColor(resources, value.resourceId, theme)
                } else {
                    value.data
                }
            } else {
                def
            }
        }
    }
    //endregion
}
