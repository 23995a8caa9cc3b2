/*
 * Screen that lists cash requests and lets the user select, update or delete them. The view model
 * publishes the list, progress and error state, which setupObservers binds to the adapter and
 * progress bar. Check flags live on the shared list in CashRequestRepository: select-all rewrites
 * them there, and bulk delete reads them back. Bulk and single deletes both fill mSelectedRequests
 * before calling deleteSelectedRequests, which sends the ids to the repository and reports the
 * result through the main activity's dialogs.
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
import com.lanredor.starbull.data.model.CashRequest
import com.lanredor.starbull.data.repository.CashRequestRepository
import com.lanredor.starbull.databinding.CashRequestFragmentBinding
import com.lanredor.starbull.databinding.PopupRequestBinding
import com.lanredor.starbull.interfaces.RequestItemClickListener
import com.lanredor.starbull.view.AddCashRequestActivity
import com.lanredor.starbull.view.adapter.CashRequestAdapter
import com.lanredor.starbull.view.viewmodel.CashRequestViewModel

class CashRequestFragment : BaseFragment(), RequestItemClickListener, View.OnClickListener {

    private lateinit var binding: CashRequestFragmentBinding
    private lateinit var viewModel: CashRequestViewModel
    private lateinit var mAdapter: CashRequestAdapter
    /**
     * Starts false, so the first tap on the select control checks every request; it is kept only
     * in this fragment.
     */
    private var isSelectedAll = false

    /**
     * Requests queued for deletion; each delete path clears and refills it before
     * deleteSelectedRequests reads it.
     */
    private val mSelectedRequests = ArrayList<CashRequest>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The title is stored so BaseFragment.onHiddenChanged can restore it when this fragment is
        // shown again.
        activity?.let { title = it.getString(R.string.cash_request) }
        val toolbar = toolBar()
        toolbar?.text = activity?.getString(R.string.cash_request)
        binding = CashRequestFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * onCreateView has already run by now, so binding exists when setupViews uses it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CashRequestViewModel::class.java)
        setupViews()
        setupObservers()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun setupViews() {
        // Starts empty; the requestList observer supplies the data through setData.
        mAdapter = CashRequestAdapter(ArrayList(), this, binding.rvRequests)
        binding.rvRequests.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            itemAnimator = null // Disable recycler view item animation
        }

        binding.tvSelect.setOnClickListener(this)
        binding.tvDelete.setOnClickListener(this)
    }

    private fun setupObservers() {
        viewModel.mShowProgressBar.observe(viewLifecycleOwner, { showProgress ->
            if (showProgress == true) {
                binding.progressBar.visibility = View.VISIBLE
                // Makes the whole window ignore touches while work is in progress, so the user
                // cannot act on the list meanwhile.
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                binding.progressBar.visibility = View.GONE
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })

        viewModel.mShowApiError.observe(viewLifecycleOwner, {
            binding.progressBar.visibility = View.GONE
        })

        viewModel.requestList().observe(viewLifecycleOwner, { requests ->
            mAdapter.setData(requests)
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_select -> {
                // Flips the flag, then writes it into every request in the repository list, so all
                // rows end up matching, including ones checked one by one.
                isSelectedAll = !isSelectedAll

                CashRequestRepository.mCashRequests.forEach { it.isChecked = isSelectedAll }
                // Calls setRequestList after the flags change, so the view model can push the
                // updated list to the observer in setupObservers.
                viewModel.setRequestList()

                if (isSelectedAll) {
                    binding.tvSelect.text = ATraderApp.appContext.getString(R.string.un_select_all)
                } else {
                    binding.tvSelect.text = ATraderApp.appContext.getString(R.string.select_all)
                }
            }

            R.id.tv_delete -> {
                // ask for confirmation before deleting the checked requests
                mSelectedRequests.clear()
                mSelectedRequests.addAll(CashRequestRepository.mCashRequests.filter { it.isChecked })
                // If nothing is checked, no dialog appears and nothing is deleted.
                if (mSelectedRequests.isNotEmpty()) {
                    // Builds the id list for the message: with ids 5 and 9 it becomes "#5, #9, ",
                    // trailing separator included.
                    var ids = ""
                    for (request in mSelectedRequests) {
                        ids = "$ids#${request.requestId}, "
                    }
                    val message = String.format(getString(R.string.multi_requests_delete_confirmation), ids)
                    activity?.let { act ->
                        AlertDialog.Builder(act)
                            .setTitle(getString(R.string.btn_confirmation))
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.btn_yes)) { dialog, _ ->
                                dialog.cancel()
                                deleteSelectedRequests()
                            }
                            .setNegativeButton(getString(R.string.btn_no)) { _, _ -> }
                            .show()
                    }
                }
            }
        }
    }

    override fun onCellClickListener(position: Int) {
        // The position indexes the view model's current list; if that list is null, an empty
        // CashRequest is used instead.
        val request = viewModel.requestList().value?.get(position) ?: CashRequest()
        showRequestMenu(request)
    }

    private fun showRequestMenu(request: CashRequest) {
        val dialogBinding: PopupRequestBinding = PopupRequestBinding.inflate(layoutInflater)
        val alertDialog = activity?.let { act ->
            AlertDialog.Builder(act)
                .setView(dialogBinding.root)
                .show()
        }

        // A transparent window background lets the rounded drawable chosen in setupMenuColor show
        // at the corners.
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setupMenuColor(dialogBinding)

        dialogBinding.llUpdate.setOnClickListener {
            alertDialog?.dismiss()
            // Only a positive id opens the editor, which receives the UPDATE_REQUEST ordinal and
            // the id as extras.
            if (request.requestId > 0) {
                val intent = Intent(getActivity(), AddCashRequestActivity::class.java)
                try {
                    intent.putExtra("RequestActionType", RequestActionType.UPDATE_REQUEST.ordinal)
                    intent.putExtra("RequestId", request.requestId)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        dialogBinding.llDelete.setOnClickListener {
            alertDialog?.dismiss()
            val message = String.format(getString(R.string.single_request_delete_confirmation), "#${request.requestId}")
            activity?.let { act ->
                AlertDialog.Builder(act)
                    .setTitle(getString(R.string.btn_confirmation))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.btn_yes)) { dialog, _ ->
                        dialog.cancel()
                        // Reuses the bulk delete path, with this single request as the only entry.
                        mSelectedRequests.clear()
                        mSelectedRequests.add(request)
                        deleteSelectedRequests()
                    }
                    .setNegativeButton(getString(R.string.btn_no)) { _, _ -> }
                    .show()
            }
        }
    }

    private fun setupMenuColor(dialogBinding: PopupRequestBinding) {
        // For Arabic, both menu arrows use the left-pointing drawable.
        if (AppManager.instance.currentLanguage().equals("ar", true)) {
            dialogBinding.imgUpdate.setImageResource(R.drawable.arrow_left)
            dialogBinding.imgDelete.setImageResource(R.drawable.arrow_left)
        }
        // The night-mode preference defaults to false, which selects the light background and
        // leaves the icon tint unchanged.
        if (ATraderApp.prefs.pull<Boolean>(Constants.IS_Night_Mode, false)) {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg_night)
            dialogBinding.imgUpdate.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            dialogBinding.imgDelete.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
        } else {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg)
        }
    }

    private fun deleteSelectedRequests() {
        // Only the ids are sent to the repository.
        val requestsIds = mSelectedRequests.map { it.requestId } as ArrayList<Long>
        // The progress HUD is shown here and hidden in both callbacks, so it is cleared on success
        // and on failure.
        ATraderApp.mainActivity.showProgressHUD()
        CashRequestRepository.deleteCashRequests(requestsIds, object : RequestCallBack {
            override fun onSuccess(message: String) {
                ATraderApp.mainActivity.hideProgressHUD()
                // A success dialog appears only when the server message is not empty and the
                // fragment is still attached.
                if (message.isNotEmpty()) {
                    if (activity != null) {
                        ATraderApp.mainActivity.commonOkDialog(AppManager.instance.currentServerName, message, null)!!
                            .show()
                    }
                }
            }

            override fun onFailure(throwable: Throwable) {
                ATraderApp.mainActivity.hideProgressHUD()
                // Failures go to AppManager's error display.
                AppManager.instance.showError(throwable, null)
            }
        })
    }

    companion object {

        /**
         * Takes no arguments; all state is set up in the lifecycle methods.
         */
        fun newInstance(): CashRequestFragment {
            return CashRequestFragment()
        }
    }
}
