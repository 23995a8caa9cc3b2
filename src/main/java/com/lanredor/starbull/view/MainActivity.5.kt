package com.lanredor.starbull.view

import android.view.View
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.AccountSummaryBinding
import java.util.Observer

class MainActivity : BaseActivity(), View.OnClickListener, Observer {
//region VM , DB
private lateinit var summaryBinding: AccountSummaryBinding;

    fun fillAccountSummary() {
        // Servers that treat commission as premium use their own summary labels
        if (ServersRepository.currentServer.commissionAsPremium) {
            // These sign-less labels are replaced further down when the selected account has a
            // currency sign.
            summaryBinding.lblEquity.text = getString(R.string.summary_value)
            summaryBinding.lblFreeMargin.text = getString(R.string.summary_free_value)
            summaryBinding.lblUsedMargin.text = getString(R.string.summary_used_value)
            summaryBinding.lblPl.text = getString(R.string.summary_market_difference)
            summaryBinding.lblAccount.text = getString(R.string.summary_user)
            summaryBinding.lblCredit.text = getString(R.string.summary_trust)
            summaryBinding.lblMarginLevel.text = getString(R.string.summary_value_level)
        }
        // In the physical layout all four summary rows and the balance and free-margin values are
        // hidden, leaving only the relabelled balance label.
        val isPhysical = ATraderApp.prefs.pull("isPhysical", false)
        if (isPhysical) {
            summaryBinding.layoutSummary1.setVisibility(View.GONE)
            summaryBinding.layoutSummary2.setVisibility(View.GONE)
            summaryBinding.layoutSummary3.setVisibility(View.GONE)
            summaryBinding.layoutSummary4.setVisibility(View.GONE)
            // This only appends a colon, so "Balance" becomes "Balance:".
            summaryBinding.lblBalance.text =
                String.format("%s%s", getString(R.string.physical_balance), ":")
            summaryBinding.lblFreeMargin.visibility = View.GONE
            summaryBinding.tvFreeMargin.visibility = View.GONE
            summaryBinding.tvBalance.visibility = View.GONE
        } else {
            summaryBinding.layoutSummary1.setVisibility(View.VISIBLE)
            summaryBinding.layoutSummary2.setVisibility(View.VISIBLE)
            summaryBinding.layoutSummary3.setVisibility(View.VISIBLE)
            summaryBinding.layoutSummary4.setVisibility(View.VISIBLE)
            summaryBinding.lblBalance.text =
                String.format("%s%s", getString(R.string.balance), ":")
            summaryBinding.lblFreeMargin.visibility = View.VISIBLE
            summaryBinding.tvFreeMargin.visibility = View.VISIBLE
            summaryBinding.tvBalance.visibility = View.VISIBLE
            // The expanded state defaults to true. Collapsing hides rows 2 to 4 only, so row 1
            // always stays visible for non-physical accounts.
            if (ATraderApp.prefs.pull("isSummaryExpanded", true)) {
                summaryBinding.layoutSummary2.setVisibility(View.VISIBLE)
                summaryBinding.layoutSummary3.setVisibility(View.VISIBLE)
                summaryBinding.layoutSummary4.setVisibility(View.VISIBLE)
            } else {
                summaryBinding.layoutSummary2.setVisibility(View.GONE)
                summaryBinding.layoutSummary3.setVisibility(View.GONE)
                summaryBinding.layoutSummary4.setVisibility(View.GONE)
            }
        }

        // An accountId of 0 means there is no account summary yet. Labels and visibility above are
        // still applied, but no values are written.
        if (FSRepository.mFs.accountId != 0L) {
            var accountId = ""
            // With no logged-in user id, the account id comes from the stored SELECTED_ACCOUNT_ID,
            // but only if it matches an entry in mUserList. Otherwise it stays empty. mUserList
            // must hold a value here, or !! throws.
            if (AppManager.instance.loggedInUserId.isEmpty()) {
                UserRepository.mUserList.value!!.forEach {
                    if (it.accountId == ATraderApp.prefs.pull("SELECTED_ACCOUNT_ID", "")) {
                        accountId = it.accountId
                    }
                }
            } else {
                accountId = FSRepository.mFs.accountId.toString()
            }

            // findLast means the last account with a matching id wins. With no match the label
            // text set above stays as it was.
            val selectedUser = UserRepository.accounts
                .findLast { accountId == it.accountId }

            selectedUser?.let {

                // An empty sign falls back to the plain "Label:" form.
                if (it.currencySign.isNotEmpty()) {
                    summaryBinding.lblBalance.text = labelWithSign(getString(R.string.balance), it.currencySign)
                    summaryBinding.lblTotal.text = labelWithSign(getString(R.string.total_values), it.currencySign)
                    summaryBinding.lblCredit.text = labelWithSign(getString(R.string.credit), it.currencySign)
                    summaryBinding.lblEquity.text = labelWithSign(getString(R.string.equity), it.currencySign)
                    summaryBinding.lblFreeMargin.text = labelWithSign(getString(R.string.free_margin), it.currencySign)
                    summaryBinding.lblUsedMargin.text = labelWithSign(getString(R.string.used_margin), it.currencySign)
                    summaryBinding.lblAssets.text = labelWithSign(getString(R.string.assets_value), it.currencySign)
                    summaryBinding.lblPl.text = labelWithSign(getString(R.string.floating_pl), it.currencySign)

                    // This must come after the generic labels above, because it overwrites equity,
                    // free margin, used margin, P/L and credit with the premium variants.
                    if (ServersRepository.currentServer.commissionAsPremium) {
                        summaryBinding.lblEquity.text = labelWithSign(getString(R.string.summary_value2), it.currencySign)
                        summaryBinding.lblFreeMargin.text = labelWithSign(getString(R.string.summary_free_value2), it.currencySign)
                        summaryBinding.lblUsedMargin.text = labelWithSign(getString(R.string.summary_used_value2), it.currencySign)
                        summaryBinding.lblPl.text = labelWithSign(getString(R.string.summary_market_difference2), it.currencySign)
                        summaryBinding.lblAccount.text = labelWithSign(getString(R.string.summary_user2), it.currencySign)
                        summaryBinding.lblCredit.text = labelWithSign(getString(R.string.summary_trust2), it.currencySign)
                        summaryBinding.lblMarginLevel.text = labelWithSign(getString(R.string.summary_value_level2), it.currencySign)
                    }
                } else {
                    summaryBinding.lblBalance.text = "${getString(R.string.balance)}:"
                    summaryBinding.lblTotal.text = "${getString(R.string.total_values)}:"
                    summaryBinding.lblCredit.text = "${getString(R.string.credit)}:"
                    summaryBinding.lblEquity.text = "${getString(R.string.equity)}:"
                    summaryBinding.lblFreeMargin.text = "${getString(R.string.free_margin)}:"
                    summaryBinding.lblUsedMargin.text = "${getString(R.string.used_margin)}:"
                    summaryBinding.lblAssets.text = "${getString(R.string.assets_value)}:"
                    summaryBinding.lblPl.text = "${getString(R.string.floating_pl)}:"
                }
            }

            // This check uses the current user rather than the isPhysical preference read earlier.
            // Physical accounts are filled elsewhere and skip the margin values below.
            if (AppManager.instance.currentUser().isPhysical) {
                fillPhysicalAccountSummary(selectedUser, accountId)
                return
            }

            summaryBinding.tvAccount.text = "${selectedUser?.accountIdPrefix}$accountId"
            summaryBinding.tvUsedMargin.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.usedMargin)
            summaryBinding.tvBalance.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.balance)
            summaryBinding.tvPl.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.totalPL)
            summaryBinding.tvTotalValue.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.totalValues)
            summaryBinding.tvAssets.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.assetsValue)
            summaryBinding.tvFreeMargin.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.freeMargin)
            summaryBinding.tvEquity.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.equity)
            // The margin level is formatted as a plain value with a percent sign, not as money.
            summaryBinding.tvMarginLevel.text =
                AppManager.instance.formatSummaryValue(FSRepository.mFs.marginLevel) + "%"
            summaryBinding.tvCredit.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.credit)

            // Exactly 100 counts as safe and is drawn blue; only a margin level below 100 turns
            // red.
            if(FSRepository.mFs.marginLevel < 100) {
                setMarginColor(resources.getColor(R.color.color_red_200))
            }else{
                setMarginColor(resources.getColor(R.color.color_blue_200))
            }
        }
    }
}
