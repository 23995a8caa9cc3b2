/*
 * Shows the user's mails in a vertical list and opens one for reading when its row is tapped.
 * onCreateView sets the title and inflates the layout. onActivityCreated then gets the view model,
 * builds the list around an empty adapter and subscribes to the view model's mail list, so each
 * emitted list replaces the adapter's rows. onResume asks the view model to reload, which
 * refreshes the list each time the screen comes back. A tap shows a progress overlay and requests
 * the mail body; the reading screen opens only on success, and on failure the error is shown
 * instead.
 */
package com.lanredor.starbull.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.model.Mail
import com.lanredor.starbull.data.repository.MailRepository
import com.lanredor.starbull.databinding.MailsFragmentBinding
import com.lanredor.starbull.interfaces.MailCellClickListener
import com.lanredor.starbull.view.ReadMailActivity
import com.lanredor.starbull.view.adapter.MailAdapter
import com.lanredor.starbull.view.viewmodel.MailsViewModel
import androidx.lifecycle.ViewModelProvider

class MailsFragment: BaseFragment(), MailCellClickListener {
    private lateinit var binding: MailsFragmentBinding
    private lateinit var viewModel: MailsViewModel
    private lateinit var mAdapter: MailAdapter

    companion object {
        fun newInstance() = MailsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The title is set only while the fragment is attached, since activity is null otherwise.
        activity?.let {
            this.title = it.getString(R.string.mails)
        }

        toolBar()?.text =  getString(R.string.mails)

        binding = MailsFragmentBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Passing this scopes the view model to the fragment, so it lives as long as the fragment
        // and not just this view.
        viewModel = ViewModelProvider(this).get(MailsViewModel::class.java)

        // Views must be set up before the observers, because the observer writes into mAdapter, a
        // lateinit that throws if read before it is assigned.
        setUpViews()
        setUpObservers()
    }

    override fun onResume() {
        super.onResume()
        // Reloading in onResume and not only at creation means that coming back from the reading
        // screen refreshes the list.
        viewModel.setMails()
    }

    private fun setUpViews() {
        // The list starts empty and is filled by the observer; passing this routes each row tap to
        // onCellClickListener.
        mAdapter = MailAdapter(arrayListOf(), this)
        val recyclerView = binding.rvMails
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))

    }

    private fun setUpObservers() {
        // Tying the observer to viewLifecycleOwner stops updates once the view is destroyed and
        // avoids a second subscription when the view is recreated.
        viewModel.mailList.observe(viewLifecycleOwner, { mails ->
            mAdapter.setData(mails)
        })
    }

    override fun onCellClickListener(mail: Mail, position: Int) {
        ATraderApp.mainActivity.showProgressHUD()
        // The overlay is hidden in both callbacks, so it never stays up after the request
        // finishes, whether it succeeds or fails.
        MailRepository.getMailBody(mail.mailId.toString(), object: RequestCallBack {
            override fun onSuccess(message: String) {
                ATraderApp.mainActivity.hideProgressHUD()
                openReadMail(mail)
            }

            override fun onFailure(throwable: Throwable) {
                ATraderApp.mainActivity.hideProgressHUD()
                AppManager.instance.showError(throwable, null)
            }
        })
    }

    fun openReadMail(mail: Mail) {
        val newActivity = Intent(activity, ReadMailActivity::class.java)
        newActivity.putExtra("MailId", mail.mailId)
        newActivity.putExtra("MailContent", mail.mailId)
        // The Mail object itself goes into the intent, which putExtra accepts only when it is
        // Parcelable or Serializable.
        newActivity.putExtra("Mail", mail)
        startActivity(newActivity)
    }
}
