/*
 * Inflates the trade screen through view binding and, once the activity is created, gets a
 * DoTradeViewModel scoped to this fragment. No listeners or observers are attached, so the view
 * model is fetched but never read here.
 */
package com.lanredor.starbull.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanredor.starbull.databinding.DoTradeFragmentBinding
import com.lanredor.starbull.view.viewmodel.DoTradeViewModel

class DoTradeFragment : Fragment() {

    companion object {
        fun newInstance() = DoTradeFragment()
    }

    private lateinit var binding: DoTradeFragmentBinding
    private lateinit var viewModel: DoTradeViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        binding = DoTradeFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProvider(this).get(DoTradeViewModel::class.java)
    }

}
