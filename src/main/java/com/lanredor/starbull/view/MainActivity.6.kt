package com.lanredor.starbull.view

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.repository.CashRequestRepository
import com.lanredor.starbull.data.repository.CreditLoanRepository
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.GenericPolicyRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.AccountSummaryBinding
import com.lanredor.starbull.utils.SoundManager
import com.lanredor.starbull.view.fragment.AccountFragment
import com.lanredor.starbull.view.fragment.ESoukCartFragment
import com.lanredor.starbull.view.fragment.ESoukFragment
import com.lanredor.starbull.view.fragment.QuotesFragment
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import java.math.BigDecimal
import java.util.Locale
import java.util.Observable
import java.util.Observer

class MainActivity : BaseActivity(), View.OnClickListener, Observer {

    private val mQuotesFragment = QuotesFragment.newInstance()
    private val mAccountFragment = AccountFragment.newInstance()
    private val mESoukFragment = ESoukFragment.newInstance()
    private val mEsoukCartFragment = ESoukCartFragment.newInstance()
    private lateinit var currentFragment: Fragment
    private var selectedPosition: Long = 1
    private lateinit var summaryBinding : AccountSummaryBinding

    private fun labelWithSign(label: String, sign: String): String {
        val format = getString(R.string.currency_sign_format)
        return  String.format(format, label, sign)
    }

    private fun fillPhysicalAccountSummary(user: User?, accountId: String) {
        // Without a user or a currency sign, the label is just followed by ":".
        var lblBalance: String = String.format("%s%s", getString(R.string.physical_balance), ":")
        if (user != null && user.currencySign.isNotEmpty())
            lblBalance = labelWithSign(getString(R.string.physical_balance), user.currencySign)

        var currencyBalance = ""
        // An accountId of 0 means no financial standing is loaded, so the balance text stays empty
        // and only the label shows.
        if (FSRepository.mFs.accountId != 0L) {
            val nCurrencyBalance =
                FSRepository.mFs.balance + FSRepository.mFs.credit - FSRepository.mFs.usedMargin
            // Locale.US keeps comma grouping and a dot decimal on every device. The width 12
            // left-pads the text, so 1000 + 250.5 - 200 gives "    1,050.50".
            currencyBalance = String.format(Locale.US, "%,12.2f", BigDecimal(nCurrencyBalance))
        }

        summaryBinding.lblBalance.text = String.format("%s%s", lblBalance, currencyBalance)
    }

    fun logOut(){
        binding.progressBar.visibility = View.VISIBLE
        val soundManager = SoundManager.instance
        // This throws if SoundManager has no instance.
        soundManager!!.playSound(this, "logout")

        UserRepository.logout(object : RequestCallBack{
            override fun onSuccess(message: String) {
                binding.progressBar.visibility = View.GONE
                if (message.isNotEmpty()) {
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                }
                openActivityWithFinish(LoginActivity::class.java, true)
            }

            override fun onFailure(th: Throwable) {
                binding.progressBar.visibility = View.GONE
                AppManager.instance.showError(th, null)
                // Logout leaves for the login screen even when the request fails.
                openActivityWithFinish(LoginActivity::class.java, true)
            }
        })
    }

    private fun setMarginColor(color: Int) {
        summaryBinding.tvBalance.setTextColor(color)
        summaryBinding.tvFreeMargin.setTextColor(color)
        summaryBinding.tvPl.setTextColor(color)
        summaryBinding.tvEquity.setTextColor(color)
        summaryBinding.tvUsedMargin.setTextColor(color)
        summaryBinding.tvMarginLevel.setTextColor(color)
        summaryBinding.tvCredit.setTextColor(color)
        summaryBinding.tvAccount.setTextColor(color)
    }

    private fun setMenuColors() {
        if (ATraderApp.prefs.pull("is_night_mode", false)) {
            var unwrappedDrawable: Drawable =
                ResourcesCompat.getDrawable(resources, R.drawable.ic_add, null)!!
            val wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable)
            DrawableCompat.setTint(wrappedDrawable, Color.WHITE)
        }
    }

    /**
     * Any notification refreshes the whole summary, and the argument is ignored.
     */
    override fun update(o: Observable?, arg: Any?) {
        fillAccountSummary()
    }

    //show snack bar with different action type
    fun showSnackBarWithAction(text: String?, action: String) {
        var actionTitle = ""

        // An empty action leaves the title empty, so the Snackbar shows no action button.
        if (action != "") {
            actionTitle = ATraderApp.appContext.getString(R.string.snack_check)
        }

        // Snackbar.make throws IllegalArgumentException when the root has no suitable parent. Only
        // that case is swallowed.
        try {
            getVisibleFragment()

            val snackBar = Snackbar.make(binding.root, text.toString(), Snackbar.LENGTH_SHORT)
                .setAction(actionTitle, View.OnClickListener { v ->
                    when (action) {
                        "switch_to_trade" -> {
                            switchToTradeTab()
                        }
                        "switch_to_history" -> {
                            switchToHistoryTab()
                        }
                        "switch_to_mail" -> {
                            switchToMailTab()
                        }
                        "switch_to_alert" -> {
                            switchToAlertTab()
                        }
                    }
                })

            val snackBarView = snackBar.view
            // The explicit NullPointerException is not caught by the handler below, so it
            // propagates.
            val snackBarTextView =
                snackBarView.findViewById<TextView>(R.id.snackbar_text) ?: throw NullPointerException(
                    "null cannot be cast to non-null type android.widget.TextView"
                )
            snackBarTextView.setTextColor(Color.WHITE)
            snackBar.show()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

    }

    /**
     * This returns the first visible fragment in the manager's order, or the quotes fragment when
     * none is visible.
     */
    private fun getVisibleFragment(): Fragment {
        val visibleFragment = supportFragmentManager.fragments
        visibleFragment.forEach {
            if (it.isVisible)
                return it
        }
        return mQuotesFragment
    }

    fun switchToTradeTab() {
        binding.slider.setSelection(3)
    }

    fun switchToHistoryTab() {
        binding.slider.setSelection(5)
    }

    fun switchToMailTab() {
        // Any current selection is cleared before the drawer item is selected.
        binding.slider.selectExtension.deselect()
        binding.slider.setSelection(12)
    }

    fun switchToChart() {
        binding.slider.selectExtension.deselect()
        binding.slider.setSelection(2)
    }

    fun switchToEsouk() {
        binding.slider.selectExtension.deselect()
        binding.slider.setSelection(6)
        AppManager.instance.setCartView(false)
    }

    fun switchToAlertTab() {
        binding.slider.selectExtension.deselect()
        binding.slider.setSelection(7)
    }

    fun switchToQuotes() {
        binding.slider.setSelection(1)
    }

    /*-----------------------------------ESOUK Screens Switching -------------------------------*/
    fun showEsoukCart() {
        // This reads selectedPosition before it is overwritten with 6 below. currentFragment must
        // already be set, or this throws.
        addOrReplaceFragment(
            mEsoukCartFragment,
            currentFragment,
            true,
            selectedPosition == 2L,
            R.id.container
        )
        // This records the cart as the fragment the next switch replaces.
        currentFragment = mEsoukCartFragment
        binding.bottomNav.selectedItemId = R.id.item_summary
        selectedPosition = 6

        drawerLockClosed(true)
        AppManager.instance.setCartView(true)
    }

    fun backToCatalogue() {
        val trans = supportFragmentManager.beginTransaction()
        // This flushes queued transactions so the hide/show is applied after them.
        supportFragmentManager.executePendingTransactions()
        trans.hide(mEsoukCartFragment)
        trans.show(mESoukFragment);
        trans.commit()
    }
    /*-----------------------------------ESOUK Screens Switching -------------------------------*/

    fun selectAccount(account: User) {
        if (GenericPolicyRepository.mGenericPolicy.enableESouq) {
            drawerManager.removeSoukMenu()
        }

        // The new account id is saved before the financial standing request is issued.
        ATraderApp.prefs.push("SELECTED_ACCOUNT_ID", account.id)
        AppManager.instance.setLoggedInUserId(account.id)
        // These reset the fetched flags so cash request and credit loan data are not taken as
        // current for the new account.
        CashRequestRepository.setFetched(false)
        CreditLoanRepository.setFetched(false)

        showProgressHUD()
        FSRepository.getFinancialStanding(object : RequestCallBack{
            override fun onSuccess(message: String) {
                hideProgressHUD()
                // The adapter may not exist yet if the account screen was never built.
                if (mAccountFragment.isAdapterInitialized)
                    mAccountFragment.mAdapter.notifyDataSetChanged()

                switchToQuotes()
                val soundManager = SoundManager.instance
                soundManager!!.playSound(this@MainActivity, "selectaccount")
            }

            override fun onFailure(th: Throwable) {
                AppManager.instance.showError(th, null)
            }
        })
    }

}
