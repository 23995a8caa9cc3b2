package com.lanredor.starbull.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import com.lanredor.starbull.R
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.repository.ChartDataRepository
import com.lanredor.starbull.databinding.FragmentChartViewBinding

/**
 * Candles of the chart symbol (ChartDataRepository) for the period chosen in the tabs.
 *
 * savedChartState holds the chart's saved state (symbol and period) while the screen is away; null
 * means the chart is loaded fresh the next time it is shown.
 */
class ChartViewFragment : BaseFragment() {

    private lateinit var binding: FragmentChartViewBinding

    var savedChartState: Bundle? = null

    private var periodIndex = 0

    companion object {
        private const val KEY_SYMBOL = "chart_symbol"
        private const val KEY_PERIOD = "chart_period"
        private const val LIMIT = "100"

        /**
         * Tab label and the period sent to the chart request, in minutes.
         */
        private val PERIODS = arrayOf(
            "M1" to "1", "M5" to "5", "M15" to "15", "M30" to "30",
            "H1" to "60", "H4" to "240", "D1" to "1440"
        )

        fun newInstance() = ChartViewFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        activity?.let {
            title = it.getString(R.string.chart)
        }
        toolBar()?.text = getString(R.string.chart)

        binding = FragmentChartViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvEmpty.text = getString(R.string.chart_no_data)
        for ((label, _) in PERIODS) {
            binding.tabPeriod.addTab(binding.tabPeriod.newTab().setText(label))
        }
        showChart()
        binding.tabPeriod.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                periodIndex = tab.position
                loadChart()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            saveState()
        } else if (view != null) {
            showChart()
        }
    }

    override fun onDestroyView() {
        saveState()
        super.onDestroyView()
    }

    /**
     * Drops the drawn candles and the saved state, so the next showing loads the chart again. It
     * does not load here: the caller changes the chart symbol after this.
     */
    fun resetChart() {
        savedChartState = null
        if (this::binding.isInitialized) {
            binding.chart.clear()
        }
    }

    private fun saveState() {
        savedChartState = Bundle().apply {
            putString(KEY_SYMBOL, ChartDataRepository.chartSymbolName)
            putInt(KEY_PERIOD, periodIndex)
        }
    }

    /**
     * With a saved state for the same symbol the fetched candles are drawn again as they were;
     * otherwise they are fetched.
     */
    private fun showChart() {
        val bundle = savedChartState
        val symbolName = ChartDataRepository.resolvedChartSymbolName()
        if (bundle != null && bundle.getString(KEY_SYMBOL) == symbolName) {
            periodIndex = bundle.getInt(KEY_PERIOD, periodIndex)
            binding.tabPeriod.getTabAt(periodIndex)?.select()
            binding.tvSymbol.text = symbolName
            drawCandles()
        } else {
            binding.tabPeriod.getTabAt(periodIndex)?.select()
            loadChart()
        }
    }

    private fun loadChart() {
        binding.tvSymbol.text = ChartDataRepository.resolvedChartSymbolName()
        binding.chart.clear()
        binding.tvEmpty.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE

        ChartDataRepository.getChartData(
            ChartDataRepository.chartSymbolId, PERIODS[periodIndex].second, "", LIMIT, true,
            object : RequestCallBack {
                override fun onSuccess(message: String) {
                    if (view == null) return
                    binding.progressBar.visibility = View.GONE
                    drawCandles()
                }

                override fun onFailure(throwable: Throwable) {
                    if (view == null) return
                    binding.progressBar.visibility = View.GONE
                    binding.tvEmpty.visibility = View.VISIBLE
                }
            })
    }

    private fun drawCandles() {
        val candles = ChartDataRepository.candleList
        if (candles.isEmpty()) {
            binding.chart.clear()
            binding.tvEmpty.visibility = View.VISIBLE
        } else {
            binding.tvEmpty.visibility = View.GONE
            binding.chart.setCandles(candles, ChartDataRepository.chartSymbol.decimalDigits)
        }
    }
}
