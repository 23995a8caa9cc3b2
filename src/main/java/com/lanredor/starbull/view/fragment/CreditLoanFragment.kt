/*
 * Lists credit loan requests and lets the user select, edit or delete them. The view model's
 * request list feeds the adapter, and its progress flag shows a spinner and blocks touches on the
 * whole window while work runs. Checked state lives on the CreditLoan objects in
 * CreditLoanRepository.mCreditLoans: the select-all button writes it and the delete button reads
 * it back. The bulk and single delete paths both refill mSelectedRequests before calling
 * deleteSelectedRequests, which sends the ids to the repository. Tapping a row opens a popup menu
 * whose update item starts AddLoanActivity for that request.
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
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.RequestActionType
import com.lanredor.starbull.data.model.CreditLoan
import com.lanredor.starbull.data.repository.CreditLoanRepository
import com.lanredor.starbull.databinding.CreditLoanFragmentBinding
import com.lanredor.starbull.databinding.PopupRequestBinding
import com.lanredor.starbull.interfaces.RequestItemClickListener
import com.lanredor.starbull.view.AddLoanActivity
import com.lanredor.starbull.view.adapter.CreditLoanAdapter
import com.lanredor.starbull.view.viewmodel.CreditLoanViewModel

class CreditLoanFragment : BaseFragment(), RequestItemClickListener, View.OnClickListener {
    companion object {
        fun newInstance() = CreditLoanFragment()
    }

    /**
     * Flipped on each tap of tv_select; it decides whether every loan gets checked or unchecked
     * and which label the button shows.
     */
    private var isSelectedAll = false

    private lateinit var binding: CreditLoanFragmentBinding
    private lateinit var viewModel: CreditLoanViewModel
    private lateinit var mAdapter: CreditLoanAdapter

    /**
     * Loans waiting for deletion; each delete path clears and refills it just before
     * deleteSelectedRequests reads it.
     */
    private val mSelectedRequests = ArrayList<CreditLoan>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        activity?.let {
            title = it.getString(R.string.credit_loan)
        }
        toolBar()?.text = activity?.getString(R.string.credit_loan)
        binding = CreditLoanFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Runs after onCreateView, so binding is ready for setupViews and the observers; the view
     * model is scoped to this fragment.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CreditLoanViewModel::class.java)
        setupViews()
        setupObservers()
    }

    private fun setupViews() {
        // The adapter starts empty and is filled by the requestList observer.
        mAdapter = CreditLoanAdapter(ArrayList(), this, binding.rvRequests)
        binding.rvRequests.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            itemAnimator = null
        }
        binding.tvSelect.setOnClickListener(this)
        binding.tvDelete.setOnClickListener(this)
    }

    private fun setupObservers() {
        // True shows the spinner and sets FLAG_NOT_TOUCHABLE on the activity window, so no view
        // takes touches until a false value clears the flag.
        viewModel.mShowProgressBar.observe(viewLifecycleOwner) {
            if (it) {
                binding.progressBar.visibility = View.VISIBLE
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                binding.progressBar.visibility = View.GONE
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }

        // Each emission replaces the adapter's whole data set.
        viewModel.requestList().observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            mAdapter.setData(it)
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_select -> {
                isSelectedAll = !isSelectedAll
                // Mutates the shared repository objects directly; for example, the first tap turns
                // false to true, checks every loan and switches the label to un_select_all.
                CreditLoanRepository.mCreditLoans.forEach { request ->
                    request.isChecked = isSelectedAll
                }
                viewModel.setLoans()
                if (isSelectedAll)
                    binding.tvSelect.text =
                        ATraderApp.appContext.getString(R.string.un_select_all)
                else binding.tvSelect.text =
                    ATraderApp.appContext.getString(R.string.select_all)
            }

            R.id.tv_delete -> {
                // Picks checked loans from the repository list rather than from the adapter.
                mSelectedRequests.clear()
                mSelectedRequests.addAll(
                    CreditLoanRepository.mCreditLoans.filter { req ->
                        req.isChecked
                    })
                // With nothing checked the tap does nothing, not even a message.
                if (mSelectedRequests.isNotEmpty()) {
                    // Ids 12 and 15 give "#12, #15, ", because a separator follows every id,
                    // including the last one.
                    var requestsId = ""
                    mSelectedRequests.forEach {
                        requestsId += "#${it.requestId}, "
                    }
                    val msg = String.format(
                        getString(R.string.multi_requests_delete_confirmation), requestsId
                    )
                    activity?.let {
                        AlertDialog.Builder(it)
                            .setTitle(getString(R.string.btn_confirmation))
                            .setMessage(msg)
                            .setPositiveButton(getString(R.string.btn_yes)) { dialog, _ ->
                                dialog.cancel()
                                // The dialog is cancelled first, then deletion starts with
                                // mSelectedRequests as it was built above.
                                deleteSelectedRequests()
                            }
                            .setNegativeButton(getString(R.string.btn_no)) { _, _ ->

                            }
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Sends the ids of mSelectedRequests to the repository behind the main activity's progress
     * HUD, which is hidden on both success and failure.
     */
    private fun deleteSelectedRequests() {
        val idList = mSelectedRequests.mapTo(ArrayList<Long>()) {
            it.requestId
        }

        ATraderApp.mainActivity.showProgressHUD()
        CreditLoanRepository.deleteLoanRequests(idList,
            object : RequestCallBack {
                override fun onSuccess(message: String) {
                    ATraderApp.mainActivity.hideProgressHUD()
                    // A result dialog appears only when the server returned text and the fragment
                    // is still attached to an activity.
                    if (message.isNotEmpty() && activity != null) {
                        val dialog = ATraderApp.mainActivity.commonOkDialog(
                            AppManager.getInstance().currentServerName, message, null
                        )
                        dialog!!.show()
                    }
                }

                override fun onFailure(t: Throwable) {
                    ATraderApp.mainActivity.hideProgressHUD()
                    // Failures go to AppManager.showError; no dialog is built here.
                    AppManager.getInstance().showError(t, null)
                }
            })
    }

    /**
     * The position indexes the view model's current list; if that list is null, a default
     * CreditLoan() is shown instead.
     */
    override fun onCellClickListener(position: Int) {
        showRequestMenu(viewModel.requestList().value?.get(position) ?: CreditLoan())
    }

    private fun showRequestMenu(request: CreditLoan) {
        val popupBinding = PopupRequestBinding.inflate(layoutInflater)

        // The dialog is null when the fragment has no activity, so every later use is null-safe.
        val dialog = activity?.let {
            AlertDialog.Builder(it).setView(popupBinding.root)
        }?.show()
        // A transparent window lets the rounded background from setupMenuColor show through.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setupMenuColor(popupBinding)
        popupBinding.llUpdate.setOnClickListener {
            dialog?.dismiss()
            // Only a positive requestId opens the editor; otherwise the tap just closes the menu.
            if (request.requestId > 0L) {
                val intent = Intent(activity, AddLoanActivity::class.java)
                try {
                    // The editor gets the UPDATE_REQUEST ordinal under "RequestActionType" and the
                    // id under "RequestId".
                    intent.putExtra(
                        "RequestActionType",
                        RequestActionType.UPDATE_REQUEST.ordinal
                    )
                    intent.putExtra("RequestId", request.requestId)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        popupBinding.llDelete.setOnClickListener {
            dialog?.dismiss()

            val requestId = request.requestId
            val msg = String.format(
                getString(R.string.single_request_delete_confirmation),
                "#${requestId}"
            )
            activity?.let {
                AlertDialog.Builder(it)
                    .setTitle(getString(R.string.btn_confirmation))
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.btn_yes)) { confirmDialog, _ ->
                        confirmDialog.cancel()
                        // A single delete reuses the bulk path by making this request the only
                        // entry in mSelectedRequests.
                        mSelectedRequests.clear()
                        mSelectedRequests.add(request)
                        deleteSelectedRequests()
                    }
                    .setNegativeButton(getString(R.string.btn_no)) { _, _ -> }
                    .show()
            }
        }
    }

    /**
     * Arabic (checked without regard to case) swaps both item icons to arrow_left, and the
     * night-mode preference picks the night background with white icon tints.
     */
    private fun setupMenuColor(dialogBinding: PopupRequestBinding) {
        if (AppManager.getInstance().currentLanguage().equals("ar", ignoreCase = true)) {
            dialogBinding.imgDelete.setImageResource(R.drawable.arrow_left)
            dialogBinding.imgUpdate.setImageResource(R.drawable.arrow_left)
        }
        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg_night)
            dialogBinding.imgDelete.setColorFilter(
                ATraderApp.appContext.getColor(
                    R.color.white
                )
            )
            dialogBinding.imgUpdate.setColorFilter(
                ATraderApp.appContext.getColor(
                    R.color.white
                )
            )
        } else {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg)
        }
    }
}
