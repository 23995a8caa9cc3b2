/*
 * Lets the user change their password: onCreate inflates the layout and sets up the toolbar, then
 * setUpView wires the button that validates the three password fields and sends them with
 * Retrofit. The request runs asynchronously, and a progress HUD stays up until either callback
 * hides it. On success it clears the forced-change flag, updates the saved preferences and closes
 * the screen.
 */
package com.lanredor.starbull.view

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.response.BaseResponse
import com.lanredor.starbull.databinding.ActivityChangePasswordBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePasswordActivity : BaseActivity() {
    /**
     * Assigned in onCreate before setUpView, so every later use sees an inflated layout.
     */
    lateinit var binding: ActivityChangePasswordBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        setUpView()
    }

    private fun setUpView() {
        // The language check ignores case, so "AR" also counts; in that case the navigation icon
        // becomes ic_forward.
        val isArabic = AppManager.getInstance().currentLanguage().equals("ar", ignoreCase = true)
        if (isArabic)
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)

        binding.btnChangePassword.setOnClickListener(View.OnClickListener {
            // Checks run in order, and the first failure shows its dialog and returns, so the user
            // sees one error at a time. A field holding only spaces has length above zero and
            // passes.
            if (binding.etCurrentPassword.text.length == 0) {
                val message: String = getString(R.string.error_current_password)
                showErrorDialog(message)
                return@OnClickListener
            }
            if (binding.etNewPassword.text.length == 0) {
                val message:String = getString(R.string.error_new_password)
               showErrorDialog(message)
                return@OnClickListener
            }
            if (binding.etConfirmPassword.text.length == 0) {
                val message:String = getString(R.string.error_confirm_password)
                showErrorDialog(message)
                return@OnClickListener
            }
            // The comparison is exact and case-sensitive, so "Abc" against "abc" is rejected.
            if (binding.etNewPassword.text.toString().equals(binding.etConfirmPassword.text.toString()).not()) {
                val message:String = getString(R.string.error_confirm_does_not_match)
                showErrorDialog(message)
                return@OnClickListener
            }


            showProgressHUD()
            // The confirmation is sent as the third field alongside the current and new passwords.
            val form = DataModel.UserProfileForm(
                binding.etCurrentPassword.text.toString(),
                binding.etNewPassword.text.toString(),
                binding.etConfirmPassword.text.toString(),
            )
            RetrofitClient.apiInterface.changePassword(form).enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    hideProgressHUD()
                    val responseCode = response.code()

                    // Only 200 and 201 count as success; any other status, such as 204, goes to
                    // the error branch.
                    if(responseCode == 200 || responseCode == 201){
                        val message:String = getString(R.string.password_change_successfully)
                        Toast.makeText(this@ChangePasswordActivity, message, Toast.LENGTH_SHORT).show()
                        AppManager.getInstance().forceChangePw = false
                        // The new password is read from the field again and saved under
                        // Constants.PASSWORD, and biometric login is switched off.
                        ATraderApp.prefs.push(Constants.PASSWORD, binding.etNewPassword.text.toString())
                        ATraderApp.prefs.push(Constants.IS_BIOMETRIC_ENABLED, false)
                        finish()
                    }else{
                        // The error body may be absent, in which case showError receives null.
                        AppManager.getInstance().showError(response.errorBody()?.string())
                    }
                }

                // Called when no HTTP response arrives, such as on a network error, so the HUD
                // must still be hidden here.
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    hideProgressHUD()
                    AppManager.getInstance().showError(t.toString())
                }
            })
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up button closes the screen; any other item falls through to the base
            // class.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
