/*
 * Screen for creating a new credit-loan request or editing an existing one, chosen from the
 * launching intent's extras. It finds the logged-in account, shows a maximum-loan tip computed
 * from open positions and existing credit, and on submit sends either a new-request form or an
 * update form through CreditLoanRepository. While resumed it observes JedisClient, and any valid
 * JSON or list notification recomputes the tip. Observer registration is added in onResume and
 * removed in onPause, so updates arrive only while the screen is in the foreground.
 */
package com.lanredor.starbull.view

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.global.RequestActionType
import com.lanredor.starbull.data.model.CreditLoan
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.repository.CreditLoanRepository
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.ActivityAddLoanBinding
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec
import org.json.JSONObject
import java.util.Locale
import java.util.Observable
import java.util.Observer

class AddLoanActivity : BaseActivity(), Observer, View.OnClickListener {

    private lateinit var binding: ActivityAddLoanBinding

    /**
     * Stays null when no stored account matches the logged-in id; the account label then stays
     * unset and the tip gets an empty amount and currency sign.
     */
    private var currentUser: User? = null
    /**
     * Id of the request being edited; only read in update mode, where it selects the stored loan
     * and is sent back in the update form.
     */
    private var mRequestId: Long = 0
    private var mActionType = RequestActionType.NEW_REQUEST
    /**
     * Set only by fillRequest, so it is initialised only in update mode.
     */
    private lateinit var mRequest: CreditLoan

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        AppConfig.setActivityModes(this)
        binding = ActivityAddLoanBinding.inflate(layoutInflater)

        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Without extras the screen keeps its defaults: a new request with id 0.
        if (intent.extras != null) {
            // A missing action extra reads as 0, which actionfrom maps to an action type.
            mActionType = RequestActionType.actionfrom(
                intent.getIntExtra(
                    "RequestActionType",
                    0
                )
            )
            mRequestId = intent.getLongExtra("RequestId", 0)
        }
        setupView()
    }

    override fun onResume() {
        super.onResume()
        JedisClient.addObserver(this)
    }

    private fun setupView() {

        val isRtl = AppManager.getInstance().currentLanguage().equals("ar", ignoreCase = true)
        if (isRtl) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }

        // Scanning in reverse picks the last stored account with the logged-in id if several share
        // it.
        for (acc in UserRepository.accounts.reversed()) {
            if (acc.id == AppManager.getInstance().loggedInUserId) {
                currentUser = acc
                break
            }
        }

        currentUser?.let { user ->
            binding.tvAccount.text = user.accountString()
        }


        binding.bSubmit.setOnClickListener(this)
        binding.bAmountQuestion.setOnClickListener(this)

        // Update mode retitles the toolbar and prefills the fields before the tip is computed.
        if (mActionType === RequestActionType.UPDATE_REQUEST) {
            binding.toolbarTitle.text = getString(R.string.update_loan)
            fillRequest()
        }
        val currencySign = currentUser?.currencySign ?: ""
        val tip =
            String.format(getString(R.string.loan_tip), getLoanAmount(), currencySign)
        binding.tvMaxAmount.text = tip

    }

    private fun fillRequest() {
        // Takes the most recent stored loan with this request id; if none matches, an empty
        // CreditLoan is used so the fields still get values.
        mRequest = CreditLoanRepository.mCreditLoans.findLast { it.requestId == mRequestId }
            ?: CreditLoan()

        binding.etAmount.setText(mRequest.amount.toString())
        binding.etComment.setText(mRequest.comment)

    }


    override fun onPause() {
        // Unregistering here pairs with onResume, so notifications stop while the screen is
        // paused.
        hideKeyboard()
        JedisClient.deleteObserver(this)
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {

        val amountStr = binding.etAmount.text.toString()
        val comment = binding.etComment.text.toString()
        val loginId = AppManager.getInstance().loggedInUserId

        when (v?.id) {
            R.id.bAmountQuestion -> {
                val currencySign = currentUser?.currencySign ?: ""
                val tip =
                    String.format(getString(R.string.loan_tip), getLoanAmount(), currencySign)
                showToolTip(v, tip)
            }
            R.id.bSubmit -> {

                // The button stays disabled until validation fails or the request callback runs,
                // so a second tap cannot send a duplicate request.
                v!!.isEnabled = false

                if (amountStr == "" || (amountStr.toDoubleOrNull() ?: 0.0) == 0.0) {
                    v.isEnabled = true
                    showErrorDialog(getString(R.string.do_trade_amount))
                    return

                }

                // New requests carry the logged-in id as an Int; updates carry the stored request
                // id instead.
                if (mActionType == RequestActionType.NEW_REQUEST) {
                    val loan =
                        DataModel.CreditLoanForm(
                            amountStr.toDouble(),
                            loginId.toInt(),
                            "New Withdraw Request",
                            comment
                        )
                    showProgressHUD()
                    CreditLoanRepository.newLoanRequest(arrayListOf(loan), object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            hideProgressHUD()

                            v.isEnabled = true
                            // A non-empty server message is shown in a dialog and the screen stays
                            // open; an empty message closes it.
                            if (message.isNotEmpty())
                                showResponseAlert(message)
                            else
                                finish()
                        }

                        override fun onFailure(throwable: Throwable) {
                            hideProgressHUD()
                            v.isEnabled = true
                            AppManager.getInstance().showError(throwable, null)
                        }
                    })

                } else {

                    val loan = DataModel.UpdateCreditLoanForm(
                        amountStr.toDouble(),
                        mRequestId,
                        "Update Withdraw Request",
                        comment
                    )
                    showProgressHUD()
                    CreditLoanRepository.updateLoanRequest(loan, object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            hideProgressHUD()
                            v.isEnabled = true
                            if (message.isNotEmpty())
                                showResponseAlert(message)
                            else
                                finish()
                        }

                        override fun onFailure(throwable: Throwable) {
                            hideProgressHUD()
                            v.isEnabled = true
                            AppManager.getInstance().showError(throwable, null)
                        }
                    })
                }

            }
        }
    }


    /**
     * Returns the formatted maximum loan, or an empty string when no current account was found.
     */
    private fun getLoanAmount(): String {
        if (currentUser == null)
            return ""

        var sum = 0.0
        for (trade in TradesRepository.mPositions) {
            val tradeTick = trade.symbol ?: continue
            // posType 1 is buy (valued at bid), 2 is sell (valued at ask, counted negative)
            val price: Double =
                if (trade.posType == PosType.BUY.value)
                    tradeTick.getBidWithSpread()
                else
                    tradeTick.askWithSpread

            // Position value is lots times contract size times price; e.g. a buy of 2 lots,
            // contract size 100, bid 1.5 gives 300.0.
            var openAmount = (trade.amount * tradeTick.contractSize * price)
            if (trade.posType == PosType.SELL.value)
                // A sell of 1 lot, contract size 100, ask 1.2 becomes -120.0, so sells reduce the
                // sum.
                openAmount *= -1

            // Each position is rounded to cents before summing, so the total matches the sum of
            // the displayed per-position values.
            val roundedAmount = Math.rint(openAmount * 100) / 100

            sum += roundedAmount
        }

        // With the sum 180.0, a loan percentage of 50 and existing credit 40.0, the limit is 180 ×
        // 0.5 − 40 = 50.0.
        var maxLoan =
            (sum * (AppManager.getInstance().currentUser().getCreditLoanPercentage().toDouble() / 100)) - FSRepository.mFs.credit

        // A negative or zero limit is shown as 0.00.
        if (maxLoan <= 0)
            maxLoan = 0.0

        // Locale.US fixes the grouping and decimal separators, e.g. 12345.678 becomes "12,345.68"
        // whatever the device language.
        return String.format(Locale.US, "%,.2f", maxLoan)

    }


    private fun showToolTip(view: View?, message: String) {
        // The tip is still formatted when no account was found, so this check returns only for an
        // empty message.
        if (message.isEmpty()) return

        // The balloon renders its text as HTML, closes itself after 3000 ms and is tied to the
        // activity lifecycle.
        val balloonPainter = Balloon.Builder(this).apply {
            setArrowSize(10)
            setWidth(BalloonSizeSpec.WRAP)
            setHeight(50)
            setPadding(8)
            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            setCornerRadius(4f)
            setAlpha(0.9f)
            setText(message)
            setTextColorResource(R.color.white)
            setTextIsHtml(true)
            autoDismissDuration = 3000L
            setBackgroundColorResource(R.color.color_blue_700)
            onBalloonClickListener?.let { setOnBalloonClickListener(it) }
            setBalloonAnimation(BalloonAnimation.FADE)
            setLifecycleOwner(lifecycleOwner)
        }.build()

        balloonPainter.let { balloon -> view?.let { balloon.showAlignBottom(it) } }
    }

    private fun showResponseAlert(msg: String) {
        var pMessage: String = msg
        // Connection failures are detected by substring and replaced with the localized
        // server-connection message.
        if (pMessage.contains("failed to connect to", ignoreCase = true))
            pMessage = ATraderApp.appContext.getString(R.string.failed_connect_server)

        // Only an exact match, including the trailing newline, gets the localized invalid-amount
        // text; other messages are shown as received.
        if (pMessage.equals("Credit loan amount not valid.\n", ignoreCase = true))
            pMessage = getString(R.string.credit_amount_invalid)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(AppManager.getInstance().currentServerName)
        builder.setMessage(pMessage)
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
            dialog.cancel()
        }
        builder.show()
    }

    override fun update(o: Observable?, arg: Any?) {
        // Null notifications are ignored, and so is any argument that is neither a String nor a
        // list.
        if (arg == null) return
        try {
            if (arg is String) {
                // The parsed object is discarded: this only checks that the string is JSON, and
                // anything else throws and is logged below.
                JSONObject(arg.toString())
                // Calls this method again on the UI thread with an empty list, which takes the
                // list branch and refreshes the tip there.
                runOnUiThread { update(o, ArrayList<Any>()) }
            } else if (arg is ArrayList<*>) {

                val currencySign = currentUser?.currencySign ?: ""
                val tip =
                    String.format(getString(R.string.loan_tip), getLoanAmount(), currencySign)
                binding.tvMaxAmount.text = tip

            }
        } catch (e: Exception) {
            Log.e("error", e.toString())
        }
    }

}
