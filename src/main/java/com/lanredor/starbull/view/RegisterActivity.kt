/*
 * Drives a demo-account sign-up screen. onCreate reads an optional parent ID and the current
 * server name, wires the views, then starts an IP-based country lookup that preselects the country
 * picker. Tapping register runs onRegisterClick, which checks the required fields only when
 * serverName is non-empty, then calls createDemo. createDemo builds a SignUpForm from the form
 * fields, the chosen deposit and parentID, and sends it through UserRepository. A separate verify
 * dialog can resend a token or verify an email. In each flow, a success with an empty message
 * closes the screen or dialog, and a non-empty message is shown in an OK dialog.
 */
package com.lanredor.starbull.view

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.ActivityRegisterBinding
import com.lanredor.starbull.databinding.DialogVerificationBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : BaseActivity(), AdapterView.OnItemSelectedListener, View.OnClickListener {
    private lateinit var binding: ActivityRegisterBinding

    /**
     * Deposit choices for the spinner. Each entry must parse as a Long, because createDemo
     * converts the selected item with toLong.
     */
    var deposits : Array<String> = arrayOf("10000","50000","100000", "1000000")

    var serverName = ""

    /**
     * Parent ID sent with the sign-up. It defaults to "1" and is replaced in onCreate when the
     * launching intent carries any extras; createDemo converts it with toLong.
     */
    var parentID = "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the modes are set ahead of any view inflation.
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)

        binding = ActivityRegisterBinding.inflate(layoutInflater)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Any extras at all trigger the read, and the ParentID string is taken as it stands.
        if (intent.extras != null) {
            parentID = intent.getStringExtra("ParentID").toString()
        }
        serverName = AppManager.getInstance().currentServerName

        setUpViews()

        // The content view is set only after setUpViews has configured the bound views, so the
        // screen first appears already wired.
        setContentView(binding.root)

        // Runs last. Its asynchronous callback writes into binding.ccp, which is already
        // initialised by this point.
        fetchCountry()
    }

    // ================================================================================================
    // Properties

    val locationJsonURL = "http://ip-api.com/json"

    /**
     * Country name from the IP lookup, reset to empty on failure. createDemo reads the picker into
     * a local of the same name instead, so this field does not reach the form.
     */
    var country = ""

    // ================================================================================================
    // Private Methods

    private fun setUpViews() {
        val lcLang = AppManager.getInstance().currentLanguage()
        // For Arabic, the toolbar uses ic_forward as its navigation icon in place of the default.
        if (lcLang.equals("ar", true)) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }
        
        val adaptor =  ArrayAdapter(this, android.R.layout.simple_spinner_item, deposits)
        adaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spDeposit.adapter = adaptor
        // With animate false, this preselects the first deposit, "10000", so the spinner has a
        // selected item when createDemo reads it.
        binding.spDeposit.setSelection(0, false)
        binding.spDeposit.onItemSelectedListener = this
        binding.btnRegister.setOnClickListener(this)
        binding.btnVerify.setOnClickListener {
            showVerifyDialog()
        }

        val isDarkMode = ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)
        // The pulled value is compared with true explicitly, so only a stored true switches the
        // picker text to white.
        if (isDarkMode == true) {
            binding.ccp.setContentColor(ATraderApp.appContext.getColor(R.color.white))
            binding.ccp.setDialogTextColor(ATraderApp.appContext.getColor(R.color.white))
        }

        // The verify button is hidden right after its click listener is set. showVerifyDialog is
        // reached only if the button is made visible again.
        binding.btnVerify.visibility = View.GONE
    }

    // Looks up the device's country by IP and preselects it in the country picker
    private fun fetchCountry() {
        RetrofitClient.getApiInterface().getCountry(locationJsonURL).enqueue(object : Callback<DataModel.LocationResponse> {
            override fun onResponse(
                call: Call<DataModel.LocationResponse>,
                response: Response<DataModel.LocationResponse>
            ) {
                val res = response.body()
                // A null body leaves both country and the picker unchanged.
                res?.let {
                    country = it.country
                    // The country code selects the picker entry, which createDemo later reads back
                    // as selectedCountryName.
                    binding.ccp.setCountryForNameCode(res.countryCode)
                }
            }

            override fun onFailure(call: Call<DataModel.LocationResponse>, t: Throwable) {
                country = ""
            }

        })
    }

    // ================================================================================================
    // Action Methods

    private fun showVerifyDialog() {
        val rootView: ViewGroup? = findViewById(android.R.id.content)
        val dialogBinding: DialogVerificationBinding = DialogVerificationBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(this)
        builder.setView(dialogBinding.root)
        // The dialog is created before the listeners are attached, so the verify callback can
        // dismiss it.
        val alertDialog = builder.create()

        // Resend needs only the email. The progress bar stays visible until a repository callback
        // runs, and a success shows nothing further.
        dialogBinding.btnResend.setOnClickListener {
            if (dialogBinding.etEmail.text.toString().isEmpty()) {
                val localisedMsg = getString(R.string.error_req_Email)
                showErrorDialog(localisedMsg)
                return@setOnClickListener
            }

            dialogBinding.progressBar.visibility = View.VISIBLE
            UserRepository.resendToken(dialogBinding.etEmail.text.toString(), object :
                RequestCallBack {
                override fun onSuccess(message: String) {
                    dialogBinding.progressBar.visibility = View.GONE
                }

                override fun onFailure(error: Throwable) {
                    dialogBinding.progressBar.visibility = View.GONE
                    AppManager.getInstance().showError(error, null)
                }

            })
        }

        // Verify needs both email and token. They are checked in that order, so a missing email is
        // reported first.
        dialogBinding.btnVerify.setOnClickListener {
            if (dialogBinding.etEmail.text.toString().isEmpty()) {
                val localisedMsg = getString(R.string.error_req_Email)
                showErrorDialog(localisedMsg)
                return@setOnClickListener
            }

            if (dialogBinding.etToken.text.toString().isEmpty()) {
                val localisedMsg = getString(R.string.error_req_Token)
                showErrorDialog(localisedMsg)
                return@setOnClickListener
            }

            dialogBinding.progressBar.visibility = View.VISIBLE
            UserRepository.verifyEmail(
                dialogBinding.etEmail.text.toString(),
                dialogBinding.etToken.text.toString(),
                object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        dialogBinding.progressBar.visibility = View.GONE
                        // An empty message closes the verify dialog. A non-empty one is shown in
                        // an OK dialog titled with the current server name, and the verify dialog
                        // stays open.
                        if (message.isEmpty()) {
                            alertDialog.dismiss()
                        } else {
                            val dialog: Dialog = commonOkDialog(AppManager.getInstance().currentServerName, message, null)
                            dialog.show()
                        }
                    }

                    override fun onFailure(error: Throwable) {
                        dialogBinding.progressBar.visibility = View.GONE
                        AppManager.getInstance().showError(error, null)
                    }
                })
        }
        alertDialog.show()
    }

    fun onRegisterClick() {
        // The required-field checks run while a server is selected (serverName, set in onCreate).
        // Last name is never checked.
        if (serverName.isNotEmpty()) {
            if (binding.etFirstName.text.isNullOrEmpty()) {
                val localisedMsg = getString(R.string.error_req_FullName)
                showErrorDialog(localisedMsg)
                return
            }
            if (binding.etEmail.text.toString().isEmpty()) {
                val localisedMsg = getString(R.string.error_req_Email)
                showErrorDialog(localisedMsg)
                return
            }
            if (binding.etUsername.text.toString().isEmpty()) {
                val localisedMsg = getString(R.string.error_req_UserName)
                showErrorDialog(localisedMsg)
                return
            }
            if (binding.etPhone.text.toString().isEmpty()) {
                val localisedMsg = getString(R.string.error_req_Phone)
                showErrorDialog(localisedMsg)
                return
            }
            if (binding.etPassword.text.toString().isEmpty()) {
                val localisedMsg = getString(R.string.error_req_Password)
                showErrorDialog(localisedMsg)
                return
            }
        }
        // createDemo is reached either after all five checks pass or, when serverName is empty,
        // with no checks at all.
        createDemo()
    }

    private fun verifyAccount() {

    }

    fun createDemo() {
        // The country sent is the name the picker shows, not the country field set by
        // fetchCountry.
        val country = binding.ccp.selectedCountryName

        val server_balance : String = binding.spDeposit.selectedItem.toString()
        // For example, choosing "1000000" gives an account_balance of 1000000.
        val account_balance : Long = server_balance.toLong()

        val email = binding.etEmail.text.toString()
        val f_name = binding.etFirstName.text.toString()
        val l_name = binding.etLastName.text.toString()

        val phone = binding.etPhone.text.toString()
        val parent_id = parentID.toLong()

        val password = binding.etPassword.text.toString()
        val username = binding.etUsername.text.toString()

        val form = DataModel.SignUpForm(
            country = country, account_balance = account_balance, email = email, f_name = f_name,
            l_name = l_name, phone = phone, parent_id = parent_id, password = password,
            username = username
        )

        // Both callbacks hide the progress HUD first, so it is cleared whatever the outcome.
        showProgressHUD()
        UserRepository.registerDemo(form, object : RequestCallBack {
            override fun onSuccess(message: String) {
                hideProgressHUD()

                // An empty message means registration succeeded and the screen closes. Otherwise
                // the message is shown and the user stays on the form.
                if (message.isEmpty()) {
                    finish()
                } else {
                    val dialog: Dialog = commonOkDialog(AppManager.getInstance().currentServerName, message, null)
                    dialog.show()
                }
            }

            override fun onFailure(error: Throwable) {
                hideProgressHUD()
                AppManager.getInstance().showError(error, null)
            }
        })
    }

    // ================================================================================================
    // Spinner Item Selected Listener

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (view) {
            binding.spDeposit -> {

            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("Not yet implemented")
    }

    // ================================================================================================
    // OnClick Listener

    override fun onClick(v: View?) {
        // Only btn_register is routed through here; btnVerify has its own lambda listener set in
        // setUpViews.
        when (v?.id) {
            R.id.btn_register -> {
                onRegisterClick()
            }
        }
    }

    // ================================================================================================
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar home button, enabled in onCreate, closes the screen and consumes the
            // event.
            android.R.id.home -> {
                finish()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
