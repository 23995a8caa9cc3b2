/*
 * Lets the logged-in user create a new cash withdrawal request or edit an existing one. onCreate
 * reads the action type and request id from the intent extras before setupView runs, because
 * setupView decides from them whether to prefill the form. On submit the amount is checked, the
 * button is disabled, and either a new-request form or an update form goes to
 * CashRequestRepository. Both callbacks hide the progress HUD and re-enable the button. Each then
 * shows the returned message in a dialog, or closes the screen when the message is empty.
 */
package com.lanredor.starbull.view

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.RequestActionType
import com.lanredor.starbull.data.model.CashRequest
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.repository.CashRequestRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.ActivityAddCashRequestBinding

class AddCashRequestActivity: BaseActivity(), View.OnClickListener {
    private lateinit var binding: ActivityAddCashRequestBinding
    /**
     * Assigned only in fillRequest, so it is initialised only in update mode and must not be read
     * on the new-request path.
     */
    private lateinit var mRequest: CashRequest
    /**
     * Stays 0 when no "RequestId" extra is passed.
     */
    private var mRequestId: Long = 0
    private var mActionType = RequestActionType.NEW_REQUEST

    /**
     * Computed on first access and then kept. It picks the last account whose id equals the
     * logged-in id, and is null if none matches, in which case tvAccount keeps its layout text.
     */
    private val currentUser : User? by lazy {
         UserRepository.accounts.lastOrNull { it.id == AppManager.instance.loggedInUserId }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.setActivityModes(this)
        binding = ActivityAddCashRequestBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)

        // Without extras the screen stays in NEW_REQUEST mode with request id 0.
        if (intent.extras != null) {
            mActionType = RequestActionType.actionfrom(intent.getIntExtra("RequestActionType",0))
            mRequestId = intent.getLongExtra("RequestId", 0)
        }
        setupView()
    }

    private fun setupView() {
        val isArabic = AppManager.instance.currentLanguage().equals("ar", ignoreCase = true)
        if (isArabic) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }

        // Skipped entirely when no matching account exists.
        currentUser?.let { account ->
            binding.tvAccount.text = account.accountString()
        }


        binding.bSubmit.setOnClickListener(this)
        //Update Request
        if (mActionType == RequestActionType.UPDATE_REQUEST) {
            binding.toolbarTitle.text = getString(R.string.update_cash_request)
            fillRequest()
        }
    }

    private fun fillRequest() {
        // Falls back to a fresh CashRequest when no cached request has this id, so the fields then
        // show that object's default amount and comment.
        mRequest = CashRequestRepository.mCashRequests.lastOrNull { it.requestId == mRequestId } ?: CashRequest()
        binding.etAmount.setText(mRequest.amount.toString())
        binding.etComment.setText(mRequest.comment)
    }

    override fun onPause() {
        hideKeyboard()
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        val amount = binding.etAmount.text.toString()
        val comment = binding.etComment.text.toString()
        val userId = AppManager.instance.loggedInUserId

        when (v?.id) {
            R.id.bSubmit -> {
                // Disabled at once so repeated taps cannot send duplicate requests; every outcome
                // below turns it back on.
                v!!.isEnabled = false
                if (amount == "" || (amount.toDoubleOrNull() ?: 0.0) == 0.0) {
                    v.isEnabled = true
                    val msg = getString(R.string.do_trade_amount)
                    showErrorDialog(msg)
                } else if (mActionType == RequestActionType.NEW_REQUEST) {
                    val requestForm = DataModel.CashRequestForm(amount.toDouble() , userId.toInt() , "New Withdraw Request" , comment)
                    showProgressHUD()
                    // The single form is wrapped in a one-element list for the repository call.
                    CashRequestRepository.newCashRequest(arrayListOf(requestForm),object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            hideProgressHUD()
                            v.isEnabled = true
                            // A non-empty server message keeps the screen open so the user can
                            // read it, while an empty one counts as plain success and closes the
                            // screen.
                            if (message.isNotEmpty()) {
                                showResponseAlert(message)
                            } else {
                                finish()
                            }
                        }

                        override fun onFailure(err: Throwable) {
                            hideProgressHUD()
                            v.isEnabled = true
                            AppManager.instance.showError(err, null)
                        }
                    })
                } else {
                    //Update Request
                    val requestForm = DataModel.UpdateCashRequestForm(amount.toDouble(),mRequestId,"Update Withdraw Request", comment)
                    showProgressHUD()
                    // Unlike a new request, the update form carries mRequestId from the intent
                    // rather than the user id.
                    CashRequestRepository.updateCashRequest(requestForm,object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            hideProgressHUD()
                            v.isEnabled = true
                            if (message.isNotEmpty()) {
                                showResponseAlert(message)
                            } else {
                                finish()
                            }
                        }

                        override fun onFailure(err: Throwable) {
                            hideProgressHUD()
                            v.isEnabled = true
                            AppManager.instance.showError(err, null)
                            }

                    })
                }
            }
        }
    }

    private fun showResponseAlert(msg: String) {
        // Connection-failure text is swapped for a localized message matched case-insensitively,
        // and any other message is shown unchanged under the current server name as the title.
        val message = if (msg.contains("failed to connect to", ignoreCase = true)) {
            ATraderApp.appContext.getString(R.string.failed_connect_server)
        } else {
            msg
        }
        // set alert dialog title
        val title = AppManager.instance.currentServerName
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                DialogInterface.OnClickListener { dialog, which -> dialog.cancel() }).show()
    }
}
