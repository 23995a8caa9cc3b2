/*
 * Shows a searchable list of History records for a chosen period: today, the last 7 days, the last
 * 30 days, a custom date range, or everything. The selected period index lives in the AppManager
 * singleton. A tab change or the OK button leads through getHistory or onClick to fetchHistories,
 * which asks HistoryViewModel for a from/to range. Results come back through the viewModel's
 * LiveData, observed in initObservers, and go into HistoryAdapter. The adapter, observers and
 * viewModel are set up in onActivityCreated before the first fetch and before the tab index is
 * applied, since the tab and fetch code use them.
 */
package com.lanredor.starbull.view.fragment

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.model.History
import com.lanredor.starbull.databinding.HistoryFragmentBinding
import com.lanredor.starbull.view.adapter.HistoryAdapter
import com.lanredor.starbull.view.viewmodel.HistoryViewModel
import com.gigamole.navigationtabstrip.NavigationTabStrip
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class HistoryFragment : BaseFragment(), NavigationTabStrip.OnTabStripSelectedIndexListener, View.OnClickListener {

    companion object {
        fun newInstance(): HistoryFragment {
            return HistoryFragment()
        }
    }

    private lateinit var binding: HistoryFragmentBinding
    /**
     * Uses the device's default time zone, so the 7-day and 30-day start dates are computed in
     * local time, unlike the GMT+3 "today" start.
     */
    private val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    private var mHistoryList: List<History> = emptyList()
    lateinit var mAdapter: HistoryAdapter
    private lateinit var viewModel: HistoryViewModel
    /**
     * Shared by both date pickers. Each picker opens on the last picked date, and updateStartDate
     * and updateEndDate overwrite its time of day.
     */
    var cal = Calendar.getInstance()
    /**
     * Both hold "yyyy-MM-dd HH:mm:ss" strings, and empty means not set. fetchHistories overwrites
     * toDate on every call, using "9999-12-31 23:59:59" when no end is given.
     */
    var fromDate = ""
    var toDate = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (activity != null) {
            activity?.getString(R.string.history)?.let { title = it }
        }
        toolBar()?.setText(activity?.getString(R.string.history))

        binding = HistoryFragmentBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(HistoryViewModel::class.java)

        binding.bOK.setOnClickListener(this)
        setUpViews()
        initObservers()
        binding.tabPeriod.setOnTabStripSelectedIndexListener(this)
        // Restores the period tab stored in AppManager. The listener is registered first, so a
        // selection reported by the strip reaches onStartTabSelected.
        binding.tabPeriod.setTabIndex(AppManager.getInstance().historyPeoriodIndex, true)

        //Get the history from the start of today (GMT+3)
        val today = Calendar.getInstance()
        today.timeZone = TimeZone.getTimeZone("GMT+3")
        val date = today.time
        // The current instant is formatted in GMT+3 to get the day. At 22:30 UTC the GMT+3 clock
        // already reads 01:30 of the next day, so fromDate is that next day's midnight.
        fromDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = today.timeZone }.format(date) + " 00:00:00"

        fetchHistories(fromDate)
    }

    override fun onResume() {
        super.onResume()
        hideKeyboardFrom(ATraderApp.appContext, binding.searchHistory)
    }

    override fun onPause() {
        super.onPause()

        // Resetting the stored index on pause makes the fragment come back on the first tab
        // (today).
        AppManager.getInstance().historyPeoriodIndex = 0
        binding.tabPeriod.setTabIndex(AppManager.getInstance().historyPeoriodIndex, true)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Refetches for the stored period each time the fragment becomes visible again.
        if (!hidden)
            getHistory()
    }

    fun setUpViews() {
        mAdapter = HistoryAdapter()
        binding.rvHistory.run {
            setHasFixedSize(true)
            layoutManager =
                LinearLayoutManager(activity)
            adapter = mAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // Each text change filters the adapter's current rows locally, with no new fetch.
        // Returning false leaves the event to SearchView's own handling.
        binding.searchHistory.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                mAdapter.filter.filter(newText)
                return false
            }
        })

        // Writes the picked year, month and day into the shared cal, then updateStartDate sets the
        // time to midnight and records fromDate.
        val fromDateSetListener =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                cal[Calendar.YEAR] = year
                cal[Calendar.MONTH] = monthOfYear
                cal[Calendar.DAY_OF_MONTH] = dayOfMonth
                updateStartDate()
            }

        binding.etStartDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                DatePickerDialog(
                    ATraderApp.mainActivity,
                    fromDateSetListener,
                    cal[Calendar.YEAR],
                    cal[Calendar.MONTH],
                    cal[Calendar.DAY_OF_MONTH]
                ).show()
            }
        })

        // Stop Date
        val endDateSetListener =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                cal[Calendar.YEAR] = year
                cal[Calendar.MONTH] = monthOfYear
                cal[Calendar.DAY_OF_MONTH] = dayOfMonth
                updateEndDate()
            }

        binding.etEndDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                DatePickerDialog(
                    ATraderApp.mainActivity,
                    endDateSetListener,
                    cal[Calendar.YEAR],
                    cal[Calendar.MONTH],
                    cal[Calendar.DAY_OF_MONTH]
                ).show()
            }
        })
    }

    private fun initObservers() {
        viewModel.mShowProgressBar.observe(viewLifecycleOwner, {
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
        })
        // An API error only hides the spinner; the message itself is not shown here.
        viewModel.mShowApiError.observe(viewLifecycleOwner, Observer<String?> {
            binding.progressBar.visibility = View.GONE
        })

        // Each new list from the viewModel replaces the adapter's data.
        viewModel.historyList().observe(viewLifecycleOwner, Observer<List<History>> {
            mAdapter.setData(it)
        })
    }

    /**
     * If `to` is empty, the upper bound becomes "9999-12-31 23:59:59". For example,
     * fetchHistories("2000-01-01 00:00:00") requests from that time to the far-future bound.
     */
    private fun fetchHistories(from: String, to: String = "") {

        val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        dateTimeFormat.timeZone = TimeZone.getTimeZone("GMT+3")

        toDate = "9999-12-31 23:59:59"

        if (to.length > 0)
            toDate = to

        viewModel.getHistory(from, toDate)
    }

    fun refreshHistoryList() {
        viewModel.setHistoryList()
    }

    override fun onStartTabSelected(title: String?, index: Int) {
        binding.llCustomDay.visibility = View.GONE
        // Clears the search text without submitting and empties the adapter, so rows from the
        // previous period are not shown while the new fetch runs.
        binding.searchHistory.setQuery("", false)
        mAdapter.setData(emptyList())

        AppManager.getInstance().historyPeoriodIndex = index

        getHistory()
    }

    /**
     * Maps the stored index to a request. Tab 3 only reveals the custom-date row and fetches
     * nothing until OK is pressed. Indices outside 0 to 4 do nothing.
     */
    fun getHistory() {

        val selectedTabIndex = AppManager.getInstance().historyPeoriodIndex

        when (selectedTabIndex) {
            0 -> {
                //Get the history from the start of today (GMT+3)
                val today = Calendar.getInstance()
                today.timeZone = TimeZone.getTimeZone("GMT+3")
                val date = today.time
                fromDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = today.timeZone }.format(date) + " 00:00:00"

                fetchHistories(fromDate)
            }
            1 -> {
                val startDay = Calendar.getInstance()
                // Moves the calendar back seven days but keeps the current time. Only the date
                // part is formatted, and the time is replaced by " 00:00:00".
                startDay.add(Calendar.DATE, -7)
                val date = startDay.time
                fromDate = dateFormat.format(date) + " 00:00:00"
                fetchHistories(fromDate)
            }
            2 -> {
                val startDay = Calendar.getInstance()
                startDay.add(Calendar.DATE, -30)
                val date = startDay.time
                fromDate = dateFormat.format(date) + " 00:00:00"
                fetchHistories(fromDate)
            }
            3 -> //Custom
            {
                binding.llCustomDay.visibility = View.VISIBLE
            }
            4 -> //All

                fetchHistories("2000-01-01 00:00:00")
        }

    }

    override fun onEndTabSelected(title: String?, index: Int) {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bOK -> {
                // fromDate still holds whatever the last tab or start picker wrote, so picking
                // only an end date reuses that earlier start.
                var endDate = toDate.trim()
                if (toDate.length == 0) endDate = "9999-12-31 23:59:59"
                if (fromDate.length == 0) {
                    AlertDialog.Builder(activity).run {
                        setTitle(AppManager.getInstance().currentServerName)
                        setMessage("Please input the start and end date.")
                        setNegativeButton(getString(R.string.btn_ok), null)
                        show()
                    }
                    return
                }
                fetchHistories(fromDate.trim(), endDate)
            }
        }
    }

    fun updateStartDate() {
        val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        // The indexed set calls cal.set(year, month, day, 0, 0, 0). Milliseconds are left as they
        // were, but the formatter drops them. The field shows the date only, while fromDate keeps
        // the full timestamp.
        cal[cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH], 0, 0] = 0
        fromDate = dateTimeFormat.format(cal.time)
        binding.etStartDate.setText(dateFormat.format(cal.time))
    }

    fun updateEndDate() {
        val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        // Same as updateStartDate, but the time is set to 23:59:59 so the whole picked day is
        // included in the range.
        cal[cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH], 23, 59] = 59
        toDate = dateTimeFormat.format(cal.time)
        binding.etEndDate.setText(dateFormat.format(cal.time))
    }

    fun clickFilter() {
        // Returns without doing anything if the fragment is not attached to an activity.
        val activity = activity ?: return
        viewModel.showFilterDialog(layoutInflater, activity)
    }
}
