/*
 * Inflates the deposit layout and puts the deposit string in three places: the activity title, the
 * toolbar text and the layout's own title view.
 */
package com.lanredor.starbull.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanredor.starbull.R
import com.lanredor.starbull.databinding.FragmentDepositBinding

/**
 * A titled screen for deposits.
 */
class DepositFragment : BaseFragment() {

    private lateinit var binding: FragmentDepositBinding

    companion object {
        fun newInstance() = DepositFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        activity?.let {
            title = it.getString(R.string.deposit)
        }
        toolBar()?.text = getString(R.string.deposit)

        // With attachToParent false the container only supplies layout parameters; the fragment
        // manager adds the returned root itself.
        binding = FragmentDepositBinding.inflate(inflater, container, false)
        binding.tvTitle.text = getString(R.string.deposit)
        return binding.root
    }
}
