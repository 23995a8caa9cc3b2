/*
 * Runs the sign-in screen. It fills the username and password fields from saved preferences and a
 * stored list of credentials, points the Redis client at the selected server, and passes the
 * entered credentials to LoginViewModel.handleLoginClick. onCreate attaches the result observers
 * once, while onResume rebuilds listeners, visibility and the server label each time the screen
 * returns, so a server picked in ServerListActivity takes effect on return. Success opens
 * MainActivity and saves the remember-me choice; an error shows a dialog, lifts the touch block
 * set by onClickLogin and turns auto-login off. A biometric path decrypts a stored password with a
 * cipher released by BiometricPrompt and then logs in with it.
 */
package com.lanredor.starbull.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.RedisReflection
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.UnPwRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.ActivityLoginBinding
import com.lanredor.starbull.databinding.DialogVerificationBinding
import com.lanredor.starbull.utils.BiometricPromptUtils
import com.lanredor.starbull.utils.CiphertextWrapper
import com.lanredor.starbull.utils.CryptographyManager
import com.lanredor.starbull.view.viewmodel.LoginViewModel
import java.util.concurrent.Executor

class LoginActivity : BaseActivity() {
    private lateinit var loginViewModel: LoginViewModel
    private lateinit var loginBinding: ActivityLoginBinding

    /**
     * The remember-me state is held here in memory. readDataFromPref and the checkbox listener
     * write it, and it is written back to AUTOLOGIN only when a login succeeds.
     */
    private var mUsername: String = ""
    private var mPassword: String = ""
    private var mAutoLogin: Boolean = false

    /**
     * These are lateinit. executor and promptInfo are assigned only in initBiometricPrompt, and
     * biometricPrompt is assigned there or in showBiometricPromptForDecryption. Reading any of
     * them before then throws UninitializedPropertyAccessException.
     */
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    /**
     * One instance both reads the stored ciphertext wrapper and builds the decryption cipher for
     * it.
     */
    private val cryptographyManager = CryptographyManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)

        loginBinding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(loginBinding.root)
        AppManager.getInstance().setJedisRunning(false)
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        // Observers are attached here and not in onResume because observe(this) adds a new
        // observer on every call, which would make each result fire several times.
        initObservers()
    }

    override fun onResume() {
        super.onResume()
        hideKeyboardFrom(ATraderApp.appContext, loginBinding.etUsername)

        val biometricManager = BiometricManager.from(applicationContext)
        // The biometric link needs all three conditions: the device can authenticate, IS_FIRST_RUN
        // is false (a missing key counts as a first run because the default is true), and
        // biometrics were enabled by the user.
        if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            && !ATraderApp.prefs.pull(Constants.IS_FIRST_RUN, true)
            && ATraderApp.prefs.pull(Constants.IS_BIOMETRIC_ENABLED, false)
        ) {
            loginBinding.tvUseBiometrics.visibility = View.VISIBLE
            loginBinding.tvUseBiometrics.paintFlags = loginBinding.tvUseBiometrics.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // A tap opens the prompt only when an encrypted password is stored. Otherwise the tap
            // does nothing.
            loginBinding.tvUseBiometrics.setOnClickListener {
                val ciphertextWrapper = getCiphertextWrapper()
                if (ciphertextWrapper != null) {
                    showBiometricPromptForDecryption()
                }
            }
            // After a logout, the prompt opens by itself on resume without waiting for a tap.
            if(UserRepository.isLogedout) {
                showBiometricPromptForDecryption()
            }
        } else {
            loginBinding.tvUseBiometrics.visibility = View.GONE
        }

        setUpViews()
        // An empty company name means no server data is loaded yet. The saved server name is shown
        // first, and then the server list is fetched; on success the label and the Redis target
        // are set again from the fetched data.
        if (ServersRepository.currentServer.companyName.equals("", ignoreCase = true)) {
            AppManager.getInstance().currentServerName = ATraderApp.prefs.pull<String>(Constants.SELECTED_SERVER_NAME, "")
            setServerBtn()

            //Need to fetch the servers
            ServersRepository.getInstance().getServers(object : RequestCallBack {
                override fun onSuccess(message: String) {
                    setServerBtn()
                }

                override fun onFailure(throwable: Throwable) {
                    Toast.makeText(ATraderApp.appContext, getString(R.string.check_network), Toast.LENGTH_SHORT).show()
                    // When the fetch fails, the label shows the no-internet text in place of the
                    // server name.
                    loginBinding.textServer.text = getString(R.string.no_internet)
                }
            }, true)
        } else {
            setServerBtn()
        }

        //If Real Account Url
        if (ServersRepository.currentServer.realAccountURL.length > 0) {
            loginBinding.btnReal.visibility = View.VISIBLE
        } else {
            loginBinding.btnReal.visibility = View.GONE
        }
        // This runs last, so mAutoLogin is reloaded from preferences. That replaces any value the
        // checkbox listener set when setUpViews changed isChecked.
        readDataFromPref()
    }

    /**
     * The label and the Redis client both read the current server state. This runs again after a
     * server fetch, so the Redis URL and password follow the newest server data.
     */
    private fun setServerBtn() {
        val serverName = AppManager.getInstance().currentServerName
        loginBinding.textServer.text = "Server: $serverName"
        //Point the Redis client at the current server
        JedisClient.setRedisUrl(
            ServersRepository.currentServer.redisUrl,
            ServersRepository.currentServer.redisPW
        )
    }

    private fun setUpViews() {
        // A non-empty COMPANY_NAME resource marks the app as dedicated, which hides the server
        // picker. The flag is only ever set to true here and never reset.
        if (ATraderApp.appContext.getString(R.string.COMPANY_NAME).length > 0) {
            ATraderApp.isDedicatedApp = true
        }
        if (ATraderApp.isDedicatedApp) {
            loginBinding.serverLayout.visibility = View.GONE
        }
        loginBinding.textServer.setOnClickListener {
            val intent =
                Intent(this@LoginActivity, ServerListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        loginBinding.btnLogin.setOnClickListener { onClickLogin() }
        loginBinding.btnReal.setOnClickListener { onClickReal() }

        //Handle button visibility for demoParentUserID
        if (ServersRepository.currentServer.demoParentUserID.equals("-1", ignoreCase = true)) {
            loginBinding.registerBtn.visibility = View.GONE
            loginBinding.tvOr.visibility = View.GONE
        } else {
            loginBinding.registerBtn.visibility = View.VISIBLE
            loginBinding.tvOr.visibility = View.VISIBLE
        }
        loginBinding.registerBtn.setOnClickListener {
            val intent =
                Intent(this@LoginActivity, RegisterActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("ParentID", ServersRepository.currentServer.demoParentUserID)
            startActivity(intent)
        }
        loginBinding.chbRemember.isChecked = ATraderApp.prefs.pull(Constants.AUTOLOGIN, false)
        // The checkbox only changes mAutoLogin in memory. The choice is saved after a successful
        // login.
        loginBinding.chbRemember.setOnCheckedChangeListener { buttonView, isChecked -> mAutoLogin = isChecked }
        loginBinding.etPassword.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only ACTION_DOWN is handled, so one Enter press starts one login instead of a
                // second one on ACTION_UP. The field loses focus and the keyboard is hidden before
                // submitting, and returning true consumes the key.
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    loginBinding.etPassword.clearFocus()
                    loginBinding.etPassword.isCursorVisible = false
                    val view = this@LoginActivity.currentFocus
                    if (view != null) {
                        val imm = this@LoginActivity.getSystemService(INPUT_METHOD_SERVICE)
                         as? InputMethodManager
                        imm?.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                    onClickLogin()
                    return true
                }
                return false
            }
        })
        //Auto Fill with UserName and Password
        setupUnPwFields()

        // The order matters here. setupUnPwFields has already attached the text watcher, so
        // setting the username also fills the password from UnPwRepository. The line below then
        // overwrites it with the saved password only when auto-login is on without biometrics;
        // with biometrics, the password comes from decryption instead.
        if (ATraderApp.prefs.pull(Constants.AUTOLOGIN, false) || ATraderApp.prefs.pull(Constants.IS_BIOMETRIC_ENABLED, false)) {
            loginBinding.etUsername.setText(ATraderApp.prefs.pull<String>(Constants.USERNAME, ""))
        }
        if (ATraderApp.prefs.pull(Constants.AUTOLOGIN, false) && !ATraderApp.prefs.pull(
                Constants.IS_BIOMETRIC_ENABLED,
                false
            )
        ) {
            loginBinding.etPassword.setText(ATraderApp.prefs.pull<String>(Constants.PASSWORD, ""))
        }
    }

    /**
     * Links the username field to the saved credential list, both for typed text and for picks
     * from the drop-down.
     */
    private fun setupUnPwFields() {
        loginBinding.etUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Every edit looks up the whole current text. Typing "ab" after "a" replaces the
                // password with whatever UnPwRepository holds for "ab".
                loginBinding.etPassword.setText(UnPwRepository.getPassword(s.toString()))
            }
        })
        loginBinding.etUsername.setOnFocusChangeListener { _,  hasFocus ->
            if (hasFocus) {
                loginBinding.etUsername.showDropDown()
            }
        }
        // The adapter takes the list of user names as it is when this method runs.
        val adapter = ArrayAdapter<String>(
            this,
            android.R.layout.simple_list_item_1,
            UnPwRepository.getUserNames()
        )
        loginBinding.etUsername.setAdapter(adapter)
        loginBinding.etUsername.setOnItemClickListener { _, _, _, _ ->
            loginBinding.etPassword.setText(
                UnPwRepository.getPassword(
                    loginBinding.etUsername.text.toString()
                )
            )
        }
        // A tap on the drop-down end of the field (left side for Arabic) shows all saved user names
        loginBinding.etUsername.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // Worked example for a field 600 wide: outside Arabic, a touch with rawX at 500 or
                // above opens the list; in Arabic, a touch with rawX below 120 opens it. rawX is a
                // screen coordinate, while the limits come from the view width.
                val isArabic = AppManager.getInstance().currentLanguage()
                    .equals("ar", ignoreCase = true)
                if (isArabic) {
                    if (motionEvent.rawX < view.width / 5) {
                        if (UnPwRepository.getUserNames().size > 0) {
                            if (loginBinding.etUsername.text.toString().length > 0) {
                                // filter(null) clears the filter built from the typed text, so
                                // every saved name is listed instead of only the matching ones.
                                adapter.filter.filter(null)
                            }
                            loginBinding.etUsername.showDropDown()
                        }
                        // The touch is consumed even when no names are saved, so a tap in this
                        // zone never reaches the text field.
                        return@setOnTouchListener true
                    }
                } else {
                    if (motionEvent.rawX >= view.width * 5 / 6) {
                        if (UnPwRepository.getUserNames().size > 0) {
                            if (loginBinding.etUsername.text.toString().length > 0) {
                                adapter.filter.filter(null)
                            }
                            loginBinding.etUsername.showDropDown()
                        }
                        return@setOnTouchListener true
                    }
                }
            }
            // Touches outside the zone return false, so normal editing and cursor placement still
            // happen.
            false
        }
    }

    private fun initObservers() {
        // A success is ignored while UserRepository.isLogedout is true. Otherwise the logout flag
        // is cleared, MainActivity opens, and the progress HUD and touch block from onClickLogin
        // are removed.
        loginViewModel.loginResponseLiveData.observe(this) { isLoginSuccess: Boolean ->
            if (isLoginSuccess && !UserRepository.isLogedout) {
                ATraderApp.prefs.push(Constants.IS_LOGOUT, false)
                openActivityWithFinish(MainActivity::class.java, false)
                hideProgressHUD()
                this@LoginActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                RedisReflection.isLoggedOut = false
                // The remember-me choice is saved only after a valid login, so a failed attempt
                // never stores it.
                ATraderApp.prefs.push(Constants.AUTOLOGIN, mAutoLogin)
            }
        }
        loginViewModel.errorLoginResponseLiveData.observe(this) { errorResponse: String ->
            if (errorResponse.isNotEmpty()) {
                var errResponse = errorResponse
                // Two raw network messages are swapped for localized text. Both checks run, so if
                // a message contains both phrases, the second one wins.
                if (errResponse.contains("failed to connect to", ignoreCase = true))
                {
                    errResponse = ATraderApp.appContext
                        .getString(R.string.failed_connect_server)
                }
                if (errResponse.contains("unexpected end of stream", ignoreCase = true))
                {
                    errResponse = ATraderApp.appContext.getString(R.string.bad_connection)
                }
                AlertDialog.Builder(this)
                    .setTitle(ATraderApp.prefs.pull<String>(Constants.SELECTED_SERVER_NAME, this.getString(R.string.login_error_title)))
                    .setMessage(errResponse)
                    .setPositiveButton(
                        android.R.string.yes
                    ) { dialog: DialogInterface?, which: Int ->
                        if (errorResponse.equals(
                                "Email not verified",
                                ignoreCase = true
                            )
                        ) showVerifyDialog()
                    }
                    .show()
                hideProgressHUD()
                this@LoginActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                // Any error turns auto-login off in preferences.
                ATraderApp.prefs.push(Constants.AUTOLOGIN, false)
            }
        }
    }

    private fun showVerifyDialog() {
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogBinding: DialogVerificationBinding =
            DialogVerificationBinding.inflate(layoutInflater)

        // Create the Alert dialog to get the user email address
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogBinding.root)
        // The dialog is created before the handlers are set, so a successful verification can
        // dismiss it.
        val dialog = builder.create()
        dialogBinding.btnResend.setOnClickListener {
            // Both resend and verify need an email. Verify also needs a token. A missing value
            // shows an error and sends no request.
            if (dialogBinding.etEmail.text.toString().length == 0) {
                //Show warning
                val errorMessage = getString(R.string.error_req_Email)
                showErrorDialog(errorMessage)
                return@setOnClickListener
            }
            showProgressHUD()
            UserRepository.resendToken(
                dialogBinding.etEmail.text.toString(),
                object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        hideProgressHUD()
                    }

                    override fun onFailure(throwable: Throwable) {
                        hideProgressHUD()
                        AppManager.getInstance().showError(throwable, null)
                    }
                })
        }
        dialogBinding.btnVerify.setOnClickListener(View.OnClickListener {
            if (dialogBinding.etEmail.text.toString().length == 0) {
                //Show warning
                val errorMessage = getString(R.string.error_req_Email)
                showErrorDialog(errorMessage)
                return@OnClickListener
            }
            if (dialogBinding.etToken.text.toString().length == 0) {
                val errorMessage = getString(R.string.error_req_Token)
                showErrorDialog(errorMessage)
                return@OnClickListener
            }
            showProgressHUD()
            UserRepository.verifyEmail(
                dialogBinding.etEmail.text.toString(),
                dialogBinding.etToken.text.toString(),
                object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        hideProgressHUD()
                        // An empty message counts as a successful verification and closes the
                        // dialog. Any other text is shown as an error, with the connection message
                        // mapped the same way as in the login error path.
                        if (message.length == 0) {
                            dialog.dismiss()
                        } else {
                            var errString = message
                            if (errString.contains(
                                    "failed to connect to",
                                    ignoreCase = true
                                )
                            ) {
                                errString = ATraderApp.appContext
                                    .getString(R.string.failed_connect_server)
                            }
                            AlertDialog.Builder(this@LoginActivity)
                                .setTitle(AppManager.getInstance().currentServerName)
                                .setMessage(errString)
                                .setPositiveButton(
                                    android.R.string.ok
                                ) { dialog: DialogInterface, which: Int -> dialog.cancel() }
                                .show()
                        }
                    }

                    override fun onFailure(throwable: Throwable) {
                        hideProgressHUD()
                        AppManager.getInstance().showError(throwable, null)
                    }
                })
        })
        dialog.show()
    }

    /**
     * Blank fields only produce a toast. Otherwise the window stops taking touches until one of
     * the login observers clears the flag.
     */
    fun onClickLogin() {
        val userName = loginBinding.etUsername.text.toString()
        val password = loginBinding.etPassword.text.toString()

        if (userName.isEmpty()) {
            Toast.makeText(ATraderApp.appContext, getString(R.string.empty_username_warning), Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isEmpty()) {
            Toast.makeText(ATraderApp.appContext, getString(R.string.empty_password_warning), Toast.LENGTH_SHORT).show()
            return
        }
        showProgressHUD()
        this@LoginActivity.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        hideKeyboardFrom(ATraderApp.appContext, loginBinding.etUsername)
        hideKeyboardFrom(ATraderApp.appContext, loginBinding.etPassword)
        // The actual login request is made by LoginViewModel.handleLoginClick. Its result comes
        // back through the observers set in initObservers.
        loginViewModel.handleLoginClick(userName, password)
    }

    /**
     * Opens the real-account registration screen. Unlike the server and register screens, this
     * intent is started without FLAG_ACTIVITY_NEW_TASK.
     */
    fun onClickReal() {
        val intent =
            Intent(this@LoginActivity, RegisterRealActivity::class.java)
        startActivity(intent)
    }

    /**
     * Reloads the in-memory credential fields from preferences, using empty text or false when a
     * key is missing.
     */
    fun readDataFromPref() {
        mUsername = ATraderApp.prefs.pull(Constants.USERNAME, "")
        mPassword = ATraderApp.prefs.pull(Constants.PASSWORD, "")
        mAutoLogin = ATraderApp.prefs.pull(Constants.AUTOLOGIN, false)
    }

    /**
     * The cipher is set up with the stored initialization vector and the key named by
     * secret_key_name. It is passed to the prompt inside a CryptoObject, and the prompt hands it
     * to decryptAndStorePassword on success. With no stored wrapper, no prompt is shown.
     */
    private fun showBiometricPromptForDecryption() {
        val ciphertextWrapper = getCiphertextWrapper()
        if(ciphertextWrapper != null) {
            val secretKeyName = getString(R.string.secret_key_name)
            val cipher = cryptographyManager.getInitializedCipherForDecryption(
                secretKeyName, ciphertextWrapper.initializationVector
            )
            biometricPrompt = BiometricPromptUtils.createBiometricPrompt(
                this,
                ::authFailed,
                ::decryptAndStorePassword
            )
            val promptInfo = BiometricPromptUtils.createPromptInfo(this)
            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
        }
    }

    /**
     * Error callback given to the biometric prompt. It shows the message it receives as a short
     * toast.
     */
    private fun authFailed(errorString: String) {
        Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show()
    }

    /**
     * Needs both a stored wrapper and a cipher in the result, or it does nothing. The decrypted
     * text is written to the PASSWORD preference, then combined with the saved username for a
     * login. If either value is empty, a toast is shown instead. Unlike onClickLogin, touches are
     * not blocked here.
     */
    private fun decryptAndStorePassword(authResult: BiometricPrompt.AuthenticationResult) {
        val ciphertextWrapper = getCiphertextWrapper()
        if(ciphertextWrapper != null) {
            val cipher = authResult.cryptoObject?.cipher
            if(cipher != null) {
                val plaintext =
                    cryptographyManager.decryptData(ciphertextWrapper.ciphertext, cipher)
                ATraderApp.prefs.push(Constants.PASSWORD, plaintext)
                val username = ATraderApp.prefs.pull(Constants.USERNAME, "")
                if (username.isNotEmpty() && plaintext.isNotEmpty()) {
                    showProgressHUD()
                    loginViewModel.handleLoginClick(username, plaintext)
                } else {
                    Toast.makeText(this, getString(R.string.password_store_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Reads the encrypted password record from the private shared-preferences file. The result is
     * null when none is stored.
     */
    private fun getCiphertextWrapper(): CiphertextWrapper? {
        return cryptographyManager.getCiphertextWrapperFromSharedPrefs(
            applicationContext,
            Constants.SHARED_PREFS_FILENAME,
            Context.MODE_PRIVATE,
            Constants.CIPHERTEXT_WRAPPER
        )
    }

    /**
     * Turns the BiometricManager status into a boolean: only BIOMETRIC_SUCCESS gives true. Each
     * known failure code is logged, and any other code gives false.
     */
    private fun isBioMetricSupported():Boolean {
        val biometricManager = BiometricManager.from(this)
        val canAuthenticate = biometricManager.canAuthenticate()
        return when (canAuthenticate) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                Log.e("Biometric Status", "App can authenticate using biometrics.")
                true
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                Log.e("Biometric Status", "No biometric features available on this device.")
                false
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                Log.e("Biometric Status", "Biometric features are currently unavailable.")
                false
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                Log.e("Biometric Status", "The user hasn't associated any biometric credentials with their account.")
                false
            }
            else -> false
        }
    }
    /**
     * Builds a prompt whose callbacks run on the main thread. A negative button text is set
     * because BiometricPrompt requires one when device credentials are not allowed.
     */
    private fun initBiometricPrompt(){
        executor = ContextCompat.getMainExecutor(this)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Toast.makeText(applicationContext, "Authentication error: $errString", Toast.LENGTH_SHORT).show()
            }

            // On success, this path logs in with the username and password read straight from
            // preferences, with no decryption step.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                Toast.makeText(applicationContext, "Authentication succeeded!", Toast.LENGTH_SHORT).show()

                val username = ATraderApp.prefs.pull(Constants.USERNAME, "")
                val password = ATraderApp.prefs.pull(Constants.PASSWORD, "")

                loginViewModel.handleLoginClick(username, password)
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Toast.makeText(applicationContext, "Authentication failed", Toast.LENGTH_SHORT).show()
            }
        }

        biometricPrompt = BiometricPrompt(this, executor, callback)
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.prompt_info_title))
            .setSubtitle(getString(R.string.prompt_info_subtitle))
            .setConfirmationRequired(false)
            .setNegativeButtonText(getString(R.string.prompt_info_use_app_password))
            .build()

    }

}
