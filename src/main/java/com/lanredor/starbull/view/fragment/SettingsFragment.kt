/*
 * Builds a settings screen that reads each option from ATraderApp.prefs, shows it in spinners,
 * checkboxes and a text field, and writes every change straight back to those preferences.
 * onCreateView inflates the binding and sets up the update-frequency and language spinners, then
 * onActivityCreated wires the theme, sound, keep-screen-on, password, account-deletion,
 * one-click-amount and biometric controls, so it relies on binding already being assigned. Theme
 * and language changes go through MainActivity, which must host this fragment for the casts to
 * succeed. Enabling biometrics runs a prompt whose success callback encrypts the saved password
 * with the authenticated cipher, while its failure callback unticks the box.
 */
package com.lanredor.starbull.view.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.text.Editable
import android.text.TextWatcher
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.DialogConfirmPasswordBinding
import com.lanredor.starbull.databinding.SettingsFragmentBinding
import com.lanredor.starbull.utils.BiometricPromptUtils
import com.lanredor.starbull.utils.CryptographyManager
import com.lanredor.starbull.view.BaseActivity
import com.lanredor.starbull.view.ChangePasswordActivity
import com.lanredor.starbull.view.MainActivity
import java.util.Locale

class SettingsFragment : BaseFragment() {
    /**
     * Assigned in onCreateView; onActivityCreated and disableBiometricChb read it afterwards, and
     * reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: SettingsFragmentBinding

    /**
     * Spinner positions index this array, and getLocaleCode turns the selected text back into a
     * code, for example "English" becomes "en".
     */
    var languages = arrayOf("English",ATraderApp.appContext.getString(R.string.settings_arabic))
    /**
     * Every entry ends in "ms" so the listener can cut the last two characters, and the position
     * is saved separately as UPDATE_FREQUENCY_ID.
     */
    var frequencies = arrayOf("100ms","250ms","500ms","750ms","1000ms")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        activity?.let {
            title = it.getString(R.string.settings)
        }
        toolBar()?.text = getString(R.string.settings)
        binding = SettingsFragmentBinding.inflate(layoutInflater, container, false)
        var frequencyAdapter = ArrayAdapter(
            ATraderApp.appContext,
            android.R.layout.simple_spinner_item, frequencies
        )
        frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // In night mode the light adapter built above is replaced, so both the item and its
        // dropdown use the dark layout.
        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode,false)){
            frequencyAdapter = ArrayAdapter(
                ATraderApp.appContext,
                R.layout.spinner_list_dark, frequencies
            )
            frequencyAdapter.setDropDownViewResource(R.layout.spinner_list_dark)
        }

        binding.spUpdateFrequency.adapter = frequencyAdapter
        // Restores the saved position before the listener is attached, with animation turned off.
        binding.spUpdateFrequency.setSelection(AppManager.instance.getUpdateFrequencyId(), false)
        binding.spUpdateFrequency.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedItemText : String = parent?.getItemAtPosition(position).toString()
                // For "250ms" at position 1 this stores the string "250" under UPDATE_FREQUENCY
                // and 1 under UPDATE_FREQUENCY_ID.
                val value = selectedItemText.substring(0, selectedItemText.length - 2) // to remove "ms" in item
                ATraderApp.prefs.push(Constants.UPDATE_FREQUENCY, value)
                ATraderApp.prefs.push(Constants.UPDATE_FREQUENCY_ID, position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val selectedLanguage = ATraderApp.prefs.pull(Constants.SELECTED_LANGUAGE, "en")
        // The saved code is turned into a display label and then looked up in languages, for
        // example "en" gives "English" at index 0.
        val defaultSpinnerIndex = languages.indexOf(getDisplayLanguageName(selectedLanguage))
        var languageAdapter = ArrayAdapter(
            ATraderApp.appContext,
            R.layout.spinner_list, languages
        )
        languageAdapter.setDropDownViewResource(R.layout.spinner_list)

        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)){
            languageAdapter = ArrayAdapter(
                ATraderApp.appContext,
                R.layout.spinner_list_dark, languages
            )
            languageAdapter.setDropDownViewResource(R.layout.spinner_list_dark)

        }
        binding.spLanguage.adapter = languageAdapter
        binding.spLanguage.setSelection(defaultSpinnerIndex, false)
        binding.spLanguage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedItemText : String = parent?.getItemAtPosition(position).toString()
                // Saves the code first, then hands a Locale built from the same code to
                // MainActivity.setLanguage.
                ATraderApp.prefs.push(Constants.SELECTED_LANGUAGE, getLocaleCode(selectedItemText))
                val resources: Resources = ATraderApp.appContext.getResources()
                val configuration = resources.configuration
                val locale = Locale(getLocaleCode(selectedItemText))
                (activity as MainActivity).setLanguage(locale)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        return binding.root

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Set before the listener is attached, so restoring the saved value does not recreate the
        // activity.
        binding.chbTheme.isChecked = ATraderApp.prefs.pull(Constants.IS_Night_Mode,false)
        setHasOptionsMenu(false)
        // Saves the choice, sets the app-wide night mode and raises SELECT_MODE, then recreates
        // MainActivity so the new theme is applied.
        binding.chbTheme.setOnCheckedChangeListener { buttonView, isChecked ->
            ATraderApp.prefs.push(Constants.IS_Night_Mode,isChecked)
            if (isChecked){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            ATraderApp.prefs.push(Constants.SELECT_MODE,true)
            (activity as MainActivity).recreate()
        }


        binding.chbSound.isChecked = ATraderApp.prefs.pull(Constants.IS_MUTE_SOUNDS,false)
        // When nothing is saved yet, keep-screen-on defaults to true, while the other flags here
        // default to false.
        binding.chbAlwaysOn.isChecked = ATraderApp.prefs.pull(Constants.IS_ALWAYS_ON,true)

        binding.chbSound.setOnCheckedChangeListener { buttonView, isChecked ->
            ATraderApp.prefs.push(Constants.IS_MUTE_SOUNDS,isChecked)
        }
        // Adds or clears FLAG_KEEP_SCREEN_ON on the hosting window, then starts MainActivity
        // again.
        binding.chbAlwaysOn.setOnCheckedChangeListener { buttonView, isEnable ->
            ATraderApp.prefs.push(Constants.IS_ALWAYS_ON,isEnable)
            if (isEnable){
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }else{
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            startActivity(Intent(ATraderApp.appContext,MainActivity::class.java))

        }

        binding.btnChangePassword.setOnClickListener {
            val intent = Intent(activity, ChangePasswordActivity::class.java)
            startActivity(intent)
        }

        binding.btnDeleteMyUser.setOnClickListener {
            showConfirmDialog()
        }

        // The delete button stays visible only for demo users.
        if (!AppManager.instance.currentUser().demo){
            binding.btnDeleteMyUser.visibility = View.GONE
        }

        // Shows the stored amount as text, falling back to 1.0 when nothing is saved.
        binding.etOneClickAmount.setText(("" + ATraderApp.prefs.pull(Constants.ONE_CLICK_DEFAULT_AMOUNT, 1.0)))

        binding.etOneClickAmount.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Empty text and a lone "." are skipped because toFloat would throw on them; "2.5"
                // is stored as 2.5f.
                if ((s.toString().length > 0) && (s.toString() != ".")) {
                    val value = s.toString().toFloat()
                    ATraderApp.prefs.push(Constants.ONE_CLICK_DEFAULT_AMOUNT, value)
                }
            }

        })

        val biometricManager = BiometricManager.from(ATraderApp.appContext)
        // The result is kept and reused in the checkbox listener, so the prompt is only offered
        // when strong biometrics reported BIOMETRIC_SUCCESS here.
        val canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        if(canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            binding.clFingerPrinter.visibility = View.VISIBLE
        }else{
            binding.clFingerPrinter.visibility = View.GONE
        }

        binding.chbBiometric.isChecked = ATraderApp.prefs.pull(Constants.IS_BIOMETRIC_ENABLED,false)
        // The flag is saved at once, before any prompt; if authentication then fails,
        // disableBiometricChb sets it back to false.
        binding.chbBiometric.setOnCheckedChangeListener { buttonView, isEnable ->
            ATraderApp.prefs.push(Constants.IS_BIOMETRIC_ENABLED,isEnable)
            if (isEnable && canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS){
                showBiometricPrompt()
            }
        }
    }

    /**
     * Turns a language code into the label shown in the spinner; null or unknown codes fall back
     * to "English".
     */
    private fun getDisplayLanguageName(lang: String?): String {
        return when (lang) {
            "en" -> "English"
            "ar" -> "العربية"
            "es" -> "Spanish"
            else -> "English"
        }

    }

    /**
     * The inverse of getDisplayLanguageName; null or unknown labels fall back to "en".
     */
    private fun getLocaleCode(lang: String?): String {
        return when (lang) {
            "English" -> "en"
            "العربية" -> "ar"
            "Spanish" -> "es"
            else -> "en"
        }

    }

    /**
     * Returns early when the fragment is detached. Verify refuses an empty password, otherwise it
     * shows the progress HUD and calls deleteMyUser. An empty success message closes the dialog, a
     * non-empty one is shown in a second dialog titled with the server name, and a failure goes to
     * AppManager.showError.
     */
    private fun showConfirmDialog(){
        val activity = activity ?: return
        val baseActivity = activity as BaseActivity
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
        val dialogBinding = DialogConfirmPasswordBinding.inflate(layoutInflater)
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setView(dialogBinding.root)
        val alertDialog = dialogBuilder.create()
        dialogBinding.btnVerify.setOnClickListener {
            if (dialogBinding.etPassword.text.toString().isEmpty()){
                baseActivity.showErrorDialog(getString(R.string.error_req_Password))
                return@setOnClickListener
            }

            baseActivity.showProgressHUD()
            UserRepository.deleteMyUser(dialogBinding.etPassword.text.toString(), object : RequestCallBack {
                override fun onSuccess(message: String) {
                    baseActivity.hideProgressHUD()
                    var alertMessage = message
                    if (alertMessage.isEmpty()){
                        alertDialog.dismiss()
                    } else {
                        // The match ignores case, and connection failures are replaced with a
                        // localized server-connection message.
                        if (alertMessage.contains("failed to connect to", true)){
                            alertMessage = ATraderApp.appContext.getString(R.string.failed_connect_server)
                        }
                        android.app.AlertDialog.Builder(baseActivity)
                            .setTitle(AppManager.instance.getCurrentServerName())
                            .setMessage(alertMessage)
                            .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.cancel() }
                            .show()
                    }
                }

                override fun onFailure(t: Throwable) {
                    baseActivity.hideProgressHUD()
                    AppManager.instance.showError(t, null)
                }

            })
        }

        alertDialog.show()
    }

    /**
     * Set in showBiometricPrompt and read again in encryptAndStorePassword, so the success
     * callback depends on the same instance that built the cipher.
     */
    private lateinit var cryptographyManager: CryptographyManager
    fun showBiometricPrompt() {
        val secretKeyName = getString(R.string.secret_key_name)
        cryptographyManager = CryptographyManager()

        // The cipher is set up for encryption under the key named in resources; wrapping it in a
        // CryptoObject below ties its use to successful authentication.
        val cipher = cryptographyManager.getInitializedCipherForEncryption(secretKeyName)
        activity?.run {
            // By their signatures, disableBiometricChb takes the error string and
            // encryptAndStorePassword takes the authentication result.
            val biometricPrompt = BiometricPromptUtils.createBiometricPrompt(
                this as AppCompatActivity,
                ::disableBiometricChb,
                ::encryptAndStorePassword
            )
            val promptInfo = BiometricPromptUtils.createPromptInfo(this)
            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
        }
    }

    /**
     * Saves the enabled flag first; if the result carries no cryptoObject or cipher, nothing is
     * encrypted but the flag stays true.
     */
    private fun encryptAndStorePassword(authResult: BiometricPrompt.AuthenticationResult) {
        ATraderApp.prefs.push(Constants.IS_BIOMETRIC_ENABLED,true)
        authResult.cryptoObject?.cipher?.apply {
            val passwordText = ATraderApp.prefs.pull(Constants.PASSWORD,"")
            // Encrypts the password saved under Constants.PASSWORD using the cipher unlocked by
            // authentication.
            val encryptedServerTokenWrapper = cryptographyManager.encryptData(passwordText, this)
            // The ciphertext wrapper goes into a MODE_PRIVATE SharedPreferences file under the
            // CIPHERTEXT_WRAPPER key.
            cryptographyManager.persistCiphertextWrapperToSharedPrefs(
                encryptedServerTokenWrapper,
                ATraderApp.appContext,
                Constants.SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE,
                Constants.CIPHERTEXT_WRAPPER
            )
        }
    }

    /**
     * errorString is not used; unticking the box also fires the checkbox listener, which saves
     * false again without prompting.
     */
    private fun disableBiometricChb(errorString: String){
        binding.chbBiometric.isChecked = false
        ATraderApp.prefs.push(Constants.IS_BIOMETRIC_ENABLED,false)
    }

    companion object {
        fun newInstance() = SettingsFragment()
    }
}
