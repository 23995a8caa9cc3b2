/*
 * Shows an about screen. It sets the activity title and the toolbar text, then fills two text
 * views: one with the app's version name and code, one with the current server's name.
 */
package com.lanredor.starbull.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.databinding.FragmentAboutBinding

/**
 * The app's name, version and the server it is connected to.
 */
class AboutFragment : BaseFragment() {

    private lateinit var binding: FragmentAboutBinding

    companion object {
        fun newInstance() = AboutFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The title is set only while the fragment has an activity; when toolBar() returns null,
        // the toolbar text is skipped.
        activity?.let {
            title = it.getString(R.string.about)
        }
        toolBar()?.text = getString(R.string.about)

        binding = FragmentAboutBinding.inflate(inflater, container, false)
        binding.tvVersion.text =
            getString(R.string.about_version, ATraderApp.getVersionName(), ATraderApp.getVersionCode())
        binding.tvServer.text = getString(R.string.about_server, AppManager.instance.currentServerName)
        return binding.root
    }
}
