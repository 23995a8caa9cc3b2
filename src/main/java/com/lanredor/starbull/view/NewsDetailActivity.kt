/*
 * Lists the articles of one RSS feed and opens a tapped article's link in whatever app handles it.
 * The toolbar and RecyclerView are built first. The activity then subscribes to three LiveData
 * values of NewsDetailViewModel: progress visibility, the parsed channel and an error message.
 * Only after these observers are attached does it start the fetch, so no result can arrive
 * unobserved. The "from" extra chooses the fetch: the raw-data parser for "forex", the plain feed
 * reader otherwise.
 */
package com.lanredor.starbull.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.databinding.ActivityNewsDetailBinding
import com.lanredor.starbull.interfaces.NewsCellClickListener
import com.lanredor.starbull.view.adapter.NewsRecyclerAdapter
import com.lanredor.starbull.view.viewmodel.NewsDetailViewModel
import com.prof.rssparser.Article

/**
 * Shows the articles of one news feed (extras "from", "url", "news_provider"); tapping an article
 * opens its link.
 */
class NewsDetailActivity : BaseActivity(), NewsCellClickListener {
    private lateinit var binding: ActivityNewsDetailBinding
    private lateinit var viewModel: NewsDetailViewModel
    private lateinit var mAdapter: NewsRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityNewsDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        if (AppManager.getInstance().currentLanguage().equals("ar", true)) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }
        // A missing provider extra leaves the title empty instead of null.
        binding.toolbarTitle.text = intent.getStringExtra("news_provider") ?: ""

        // The adapter starts with an empty list; setData fills it once the channel arrives.
        mAdapter = NewsRecyclerAdapter(ArrayList(), binding.rvNews, this)
        binding.rvNews.setHasFixedSize(true)
        binding.rvNews.layoutManager = LinearLayoutManager(this)
        binding.rvNews.adapter = mAdapter

        viewModel = ViewModelProvider(this).get(NewsDetailViewModel::class.java)
        viewModel.mShowProgressBar.observe(this) {
            binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }
        // The channel observer and the message observer both clear the progress flag, so the
        // spinner stops whether the fetch succeeds or fails.
        viewModel.rssChannel.observe(this) { channel ->
            viewModel.mShowProgressBar.value = false
            mAdapter.setData(channel.articles)
        }
        viewModel.snackbar.observe(this) { message ->
            viewModel.mShowProgressBar.value = false
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        // A missing "url" extra is passed on as an empty string, not null.
        val url = intent.getStringExtra("url") ?: ""
        // The FXStreet feed ("forex") carries its summaries in its own tag, which
        // fetchForUrlAndParseRawData moves into the description.
        if (intent.getStringExtra("from") == "forex") {
            viewModel.fetchForUrlAndParseRawData(url)
        } else {
            viewModel.getNewsFeed(url)
        }
    }

    override fun onCellClickListener(article: Article, position: Int) {
        // Articles without a link do nothing; otherwise ACTION_VIEW lets the system pick the app
        // that opens the URL.
        article.link?.let {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up finishes this activity rather than navigating to a parent screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
