/*
 * Inflates the economic calendar layout and shows the economic calendar string as the activity
 * title, the toolbar text and the layout's title view.
 */
package com.lanredor.starbull.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanredor.starbull.R
import com.lanredor.starbull.databinding.FragmentEconomicCalBinding

/**
 * A titled screen for the economic calendar.
 */
class EconomicCalFragment : BaseFragment() {

    private lateinit var binding: FragmentEconomicCalBinding

    companion object {
        fun newInstance() = EconomicCalFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The title is set only while an activity is attached, and the toolbar text only when
        // toolBar() gives non-null.
        activity?.let {
            title = it.getString(R.string.economic_calendar)
        }
        toolBar()?.text = getString(R.string.economic_calendar)

        binding = FragmentEconomicCalBinding.inflate(inflater, container, false)
        binding.tvTitle.text = getString(R.string.economic_calendar)
        return binding.root
    }
}
