package com.lanredor.starbull.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.databinding.ActivityAddSymbolBinding
import com.lanredor.starbull.view.adapter.AddSymbolAdapter
import com.lanredor.starbull.view.viewmodel.AddSymbolViewModel

/**
 * Lists the symbol groups level by level. Tapping a group opens its level, tapping a symbol adds
 * it to the quotes list (the view model stores it under "SYMBOL_IDS"); the quotes screen reloads
 * that list when it starts again.
 */
class AddSymbolActivity : BaseActivity() {
    private lateinit var binding: ActivityAddSymbolBinding
    private lateinit var viewModel: AddSymbolViewModel
    private lateinit var mAdapter: AddSymbolAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityAddSymbolBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        if (AppManager.getInstance().currentLanguage().equals("ar", true)) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }

        viewModel = ViewModelProvider(this).get(AddSymbolViewModel::class.java)
        // The view model is the click listener: it opens groups and adds symbols.
        mAdapter = AddSymbolAdapter(ArrayList(), viewModel)
        binding.rvSymbols.setHasFixedSize(true)
        binding.rvSymbols.layoutManager = LinearLayoutManager(this)
        binding.rvSymbols.adapter = mAdapter
        viewModel.shownSymbols().observe(this) { mAdapter.setData(it) }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                viewModel.filterSymbols(s.toString())
            }
        })
    }

    override fun onBackPressed() {
        // Back first leaves an opened group; on the first level it closes the screen.
        if (viewModel.page_count > 0) {
            viewModel.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
