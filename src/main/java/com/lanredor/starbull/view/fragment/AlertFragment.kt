/*
 * Shows the user's alerts in a searchable list where they can check alerts for bulk deletion, or
 * tap one to open a menu to update or delete it. The adapter is fed only by observing the view
 * model's alert list. Select-all writes isChecked straight onto AlertRepository.mAlerts and then
 * asks the view model to republish that list. Both delete paths fill mSelectedAlerts and go
 * through deleteSelectedAlerts, while updates launch AddAlertActivity with the action ordinal and
 * alert id.
 */
package com.lanredor.starbull.view.fragment

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.AlertActionType
import com.lanredor.starbull.data.global.AlertConditionType
import com.lanredor.starbull.data.global.AlertPriceType
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Alert
import com.lanredor.starbull.data.repository.AlertRepository
import com.lanredor.starbull.databinding.AlertFragmentBinding
import com.lanredor.starbull.databinding.PopupAlertsBinding
import com.lanredor.starbull.interfaces.AlertItemClickListener
import com.lanredor.starbull.view.AddAlertActivity
import com.lanredor.starbull.view.adapter.AlertAdapter
import com.lanredor.starbull.view.viewmodel.AlertViewModel

/**
 * Acts as the click listener for the select and delete labels, and as the row-tap listener the
 * adapter receives.
 */
class AlertFragment : BaseFragment(), View.OnClickListener,
    AlertItemClickListener {

    companion object {
        fun newInstance() = AlertFragment()
    }

    private lateinit var viewModel: AlertViewModel
    private lateinit var binding: AlertFragmentBinding
    private lateinit var mAdapter: AlertAdapter

    /**
     * Changed only by taps on tv_select, where it decides both the check flag written to every
     * alert and the label text.
     */
    private var isSelectedAll = false

    /**
     * Holds the alerts a pending deletion applies to. It is cleared and refilled just before each
     * confirmation dialog, so deleteSelectedAlerts reads only the latest choice.
     */
    private val mSelectedAlerts = ArrayList<Alert>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.let {
            title = it.getString(R.string.alerts)
        }
        toolBar()?.text = activity?.getString(R.string.alerts)
        binding = AlertFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Created before setupViews and setupObserver because the observer reads viewModel and
        // writes into the adapter that setupViews builds.
        viewModel = ViewModelProvider(this).get(AlertViewModel::class.java)
        setupViews()
        setupObserver()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the fragment so the search field does not leave the keyboard
        // open.
        hideKeyboardFrom(ATraderApp.appContext, binding.searchAlert)
    }

    private fun setupViews() {
        // Starts empty and is filled by the observer. Passing this as listener routes row taps to
        // onCellClickListener.
        mAdapter = AlertAdapter(ArrayList(), this, binding.rvAlerts)
        binding.rvAlerts.apply {
            this.setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            // Without an animator, republishing the list after a check change redraws rows with no
            // change animation.
            itemAnimator = null
        }
        binding.tvSelect.setOnClickListener(this)
        binding.tvDelete.setOnClickListener(this)

        binding.searchAlert.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let {
                    // The raw query is stored on the adapter before filtering. A null text skips
                    // storing but still runs the filter.
                    mAdapter.query = it
                }

                mAdapter.filter.filter(newText)

                // Returning false leaves SearchView's default handling in place.
                return false
            }
        })
    }

    private fun setupObserver() {
        // Tied to viewLifecycleOwner so updates stop when the view is destroyed.
        viewModel.alertList().observe(viewLifecycleOwner) {
            mAdapter.setData(it)
        }
    }

    /**
     * Splits the selection by symbolType into two id lists and sends each non-empty list as its
     * own repository request. For example, alerts with types 2, 0 and 3 yield two price ids and
     * one frequency id. Each callback hides the progress HUD and reports its own result.
     */
    fun deleteSelectedAlerts() {
        // Frequency alerts have symbol type 0, price alerts any other value
        val priceAlertIds =
            ArrayList(mSelectedAlerts.filter { it.symbolType != 0 }.map { it.id })
        val freqAlertIds =
            ArrayList(mSelectedAlerts.filter { it.symbolType == 0 }.map { it.id })

        // Shown once before either request starts.
        ATraderApp.mainActivity.showProgressHUD()
        if (priceAlertIds.isNotEmpty()) {
            AlertRepository.deletePriceAlerts(priceAlertIds, object : RequestCallBack {
                override fun onSuccess(message: String) {
                    ATraderApp.mainActivity.hideProgressHUD()
                    // The dialog appears only for a non-empty server message and only while the
                    // fragment is still attached.
                    if (message.isNotEmpty() && activity != null) {
                        ATraderApp.mainActivity.commonOkDialog(
                            AppManager.instance.currentServerName, message, null
                        )!!.show()
                    }
                }

                override fun onFailure(error: Throwable) {
                    ATraderApp.mainActivity.hideProgressHUD()
                    AppManager.instance.showError(error, null)
                }
            })
        }

        if (freqAlertIds.isNotEmpty()) {
            AlertRepository.deleteFreqAlerts(freqAlertIds, object : RequestCallBack {
                override fun onSuccess(message: String) {
                    ATraderApp.mainActivity.hideProgressHUD()
                    if (message.isNotEmpty() && activity != null) {
                        ATraderApp.mainActivity.commonOkDialog(
                            AppManager.instance.currentServerName, message, null
                        )!!.show()
                    }
                }

                override fun onFailure(error: Throwable) {
                    ATraderApp.mainActivity.hideProgressHUD()
                    AppManager.instance.showError(error, null)
                }
            })
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_select -> {
                // Applies to every alert in the repository, including rows hidden by the current
                // search filter.
                isSelectedAll = !isSelectedAll
                AlertRepository.mAlerts.forEach {
                    it.isChecked = isSelectedAll
                }
                // Republishing the modified repository list lets the observer push the new check
                // states into the adapter.
                viewModel.setAlertList()

                if (isSelectedAll) {
                    binding.tvSelect.text = ATraderApp.appContext.getString(R.string.un_select_all)
                } else {
                    binding.tvSelect.text = ATraderApp.appContext.getString(R.string.select_all)
                }
            }
            R.id.tv_delete -> {
                mSelectedAlerts.clear()
                // Checked state is read from the repository list, which is where both row checks
                // and select-all are kept.
                mSelectedAlerts.addAll(AlertRepository.mAlerts.filter { it.isChecked })

                if (mSelectedAlerts.isNotEmpty()) {
                    // Builds the id list for the message, e.g. ids 5 and 9 give "#5, #9, ".
                    var alertIds = ""
                    mSelectedAlerts.forEach {
                        alertIds += "#${it.id}, "
                    }

                    val confirmationMsg =
                        String.format(getString(R.string.multi_alert_delete_confirmation), alertIds)
                    activity?.let {
                        AlertDialog.Builder(it)
                            .setTitle(getString(R.string.btn_confirmation))
                            .setMessage(confirmationMsg)
                            .setPositiveButton(getString(R.string.btn_yes)) { dialog, _ ->
                                dialog.cancel()
                                // Deletion starts only after Yes. No just closes the dialog.
                                deleteSelectedAlerts()
                            }
                            .setNegativeButton(getString(R.string.btn_no)) { _, _ ->
                            }
                            .show()
                    }
                }
            }
        }
    }

    override fun onCellClickListener(alert: Alert, position: Int) {
        showAlertMenu(alert)
    }

    fun showAlertMenu(alert: Alert) {
        val dialogBinding = PopupAlertsBinding.inflate(layoutInflater)

        // Null when the fragment has no activity, so every later use is null-safe.
        val popAlerts: AlertDialog? =
            activity?.let { AlertDialog.Builder(it).setView(dialogBinding.root) }?.show()
        // A transparent window lets the rounded background set in setupAlertMenuColor show as the
        // visible shape.
        popAlerts?.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        setupAlertMenuColor(dialogBinding)

        dialogBinding.llUpdate.setOnClickListener {
            popAlerts?.dismiss()
            // Both price and frequency alerts open the update screen with UPDATE_ALERT.
            if (alert.symbolType > 0) {
                updateAlert(AlertActionType.UPDATE_ALERT, alert)
            } else {
                updateAlert(AlertActionType.UPDATE_ALERT, alert)
            }
        }

        dialogBinding.llDelete.setOnClickListener {
            popAlerts?.dismiss()
            // For symbolType above zero, the summary lists currency, price type, condition and
            // formatted price. Otherwise it lists currency and the every_x_minutes text filled
            // with the frequency.
            val alertMsg = if (alert.symbolType > 0) {
                "${alert.currency.name}, ${AlertPriceType.priceTypeFrom(alert.symbolType).type} ${
                    AlertConditionType.conditionTypeFrom(alert.alertConditionType).type
                } ${AppManager.instance.formatPrice(alert.price)}"
            } else {
                "${
                    alert.currency.name
                }, ${
                    String.format(
                        ATraderApp.appContext.getString(R.string.every_x_minutes),
                        alert.frequency
                    )
                }"
            }

            val confirmationMsg =
                String.format(getString(R.string.single_alert_delete_confirmation), alertMsg)
            activity?.let {
                AlertDialog.Builder(it)
                    .setTitle(getString(R.string.btn_confirmation))
                    .setMessage(confirmationMsg)
                    .setPositiveButton(
                        getString(R.string.btn_yes)
                    ) { dialog, _ ->
                        dialog.cancel()
                        // Reuses the bulk path by making this alert the only selection, so any
                        // checked rows are left out of this deletion.
                        mSelectedAlerts.clear()
                        mSelectedAlerts.add(alert)
                        deleteSelectedAlerts()
                    }
                    .setNegativeButton(
                        getString(R.string.btn_no)
                    ) { _, _ ->
                    }
                    .show()
            }
        }
    }

    private fun setupAlertMenuColor(dialogBinding: PopupAlertsBinding) {
        // For Arabic, both row icons are swapped to the left-pointing arrow.
        if (AppManager.instance.currentLanguage().equals("ar", ignoreCase = true)) {
            dialogBinding.imgDelete.setImageResource(R.drawable.arrow_left)
            dialogBinding.imgUpdate.setImageResource(R.drawable.arrow_left)
        }
        // Night mode is off unless the preference is set, and only night mode tints the icons
        // white.
        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg_night)
            dialogBinding.imgDelete.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            dialogBinding.imgUpdate.setColorFilter(ATraderApp.appContext.getColor(R.color.white))

        } else
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg)
    }

    fun updateAlert(actionType: AlertActionType, alert: Alert) {
        val intent = Intent(activity, AddAlertActivity::class.java)
        try {
            // Alerts whose currency id is 0 get a toast and never open the editor.
            if (alert.currency.id == 0) {
                Toast.makeText(
                    activity, "You have no privilege on this alert", Toast.LENGTH_SHORT
                ).show()
                return
            }

            // Sent as an ordinal, so the receiver must map it back using the same AlertActionType
            // order.
            intent.putExtra("AlertActionType", actionType.ordinal)
            // The alert id is added only for positive currency ids. Negative ids open the editor
            // without it.
            if (alert.currency.id > 0) {
                intent.putExtra("AlertId", alert.id)
            }
            startActivity(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
