/*
 * Displays one image, whose address comes in the launching intent's "imgURL" extra, loaded by
 * Glide into the screen's image view under a toolbar that offers only an up button. The up button
 * finishes the activity.
 */
package com.lanredor.starbull.view

import android.os.Bundle
import android.view.MenuItem
import com.bumptech.glide.Glide
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.databinding.ActivityEsoukImageBinding

/**
 * Shows an e-Souk item's image (extra "imgURL") at full size.
 */
class ESoukImageActivity : BaseActivity() {
    private lateinit var binding: ActivityEsoukImageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so whatever it sets is in place before the base activity
        // initializes itself.
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityEsoukImageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // For Arabic, matched case-insensitively, the navigation icon is replaced by the forward
        // arrow.
        if (AppManager.getInstance().currentLanguage().equals("ar", true)) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }

        Glide.with(this).load(intent.getStringExtra("imgURL")).into(binding.ivImage)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
