/*
 * Offers a fixed menu of five news feeds and opens a detail screen for whichever row is tapped.
 * onCreateView sets the title and inflates the layout. onActivityCreated then gets the view model,
 * attaches one click handler per provider row and styles the rows. Each handler starts
 * NewsDetailActivity with three extras: a short source key under "from", the feed address under
 * "url" and the row's visible label under "news_provider". setUpDividerColor switches arrows and
 * alignment for Arabic and picks the divider colour from the night-mode preference.
 */
package com.lanredor.starbull.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.databinding.NewsFragmentBinding
import com.lanredor.starbull.view.NewsDetailActivity
import com.lanredor.starbull.view.viewmodel.NewsViewModel

class NewsFragment: BaseFragment() {
    private lateinit var binding: NewsFragmentBinding
    private lateinit var viewModel: NewsViewModel

    /**
     * These are the feed addresses sent to the detail screen. Each click handler below pairs one
     * of them with its own "from" key.
     */
    val FOREX_NEWS_URL = "http://xml.fxstreet.com/news/forex-news/index.xml"
    val DAILY_FX_URL = "https://www.dailyforex.com/rss/forexnews.xml"
    val TRADING_URL = "https://tradingeconomics.com/rss/news.aspx"
    val FOREX_LIVE_URL = "https://www.forexlive.com/feed/news"
    val FX_WEEK_URL = "https://www.fxweek.com/feeds/rss/type/news"

    companion object {
        fun newInstance() = NewsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The title is set only while the fragment is attached, because activity is null
        // otherwise.
        activity?.let {
            this.title = it.getString(R.string.news)
        }

        toolBar()?.text =  getString(R.string.news)

        binding = NewsFragmentBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(NewsViewModel::class.java)

        // The label is read from the row's current text when it is tapped, so the detail screen
        // gets the same localized name the user sees.
        binding.tvFxStreet.setOnClickListener {
            val newActivity = Intent(activity, NewsDetailActivity::class.java)
            newActivity.putExtra("from", "forex")
            newActivity.putExtra("url", FOREX_NEWS_URL)
            newActivity.putExtra("news_provider", binding.tvFxStreet.text.toString())
            startActivity(newActivity)
        }

        // The remaining handlers repeat the same three extras and differ only in key, address and
        // label. Adding a feed means adding a row, an address and a handler like these.
        binding.tvDailyFx.setOnClickListener {
            val newActivity = Intent(activity, NewsDetailActivity::class.java)
            newActivity.putExtra("from", "daily")
            newActivity.putExtra("url", DAILY_FX_URL)
            newActivity.putExtra("news_provider", binding.tvDailyFx.text.toString())
            startActivity(newActivity)
        }

        binding.tvForexLive.setOnClickListener {
            val newActivity = Intent(activity, NewsDetailActivity::class.java)
            newActivity.putExtra("from", "forexLive")
            newActivity.putExtra("url", FOREX_LIVE_URL)
            newActivity.putExtra("news_provider", binding.tvForexLive.text.toString())
            startActivity(newActivity)
        }

        binding.tvFxWeek.setOnClickListener {
            val newActivity = Intent(activity, NewsDetailActivity::class.java)
            newActivity.putExtra("from", "fxWeek")
            newActivity.putExtra("url", FX_WEEK_URL)
            newActivity.putExtra("news_provider", binding.tvFxWeek.text.toString())
            startActivity(newActivity)
        }
        binding.tvTrading.setOnClickListener {
            val newActivity = Intent(activity, NewsDetailActivity::class.java)
            newActivity.putExtra("from", "trading")
            newActivity.putExtra("url", TRADING_URL)
            newActivity.putExtra("news_provider", binding.tvTrading.text.toString())
            startActivity(newActivity)
        }

        // This must run after the binding is assigned in onCreateView, since it changes the bound
        // views directly.
        setUpDividerColor()
    }

    /**
     * The language test ignores case, so "ar" and "AR" both match. For such a value, each row gets
     * a left arrow as its start drawable and right alignment. For any other language, the arrows
     * and gravity from the layout stay as they are.
     */
    fun setUpDividerColor() {
        if (AppManager.instance.currentLanguage().equals("ar", true)) {
            // The zeros clear the top, end and bottom drawables, so only the start arrow remains.
            binding.tvDailyFx.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left, 0, 0, 0)
            binding.tvForexLive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left, 0, 0, 0)
            binding.tvFxStreet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left, 0, 0, 0)
            binding.tvFxWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left, 0, 0, 0)
            binding.tvTrading.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left, 0, 0, 0)

            binding.tvDailyFx.gravity = Gravity.RIGHT
            binding.tvForexLive.gravity = Gravity.RIGHT
            binding.tvFxWeek.gravity = Gravity.RIGHT
            binding.tvTrading.gravity = Gravity.RIGHT
            binding.tvFxStreet.gravity = Gravity.RIGHT
        }

        // The night-mode flag defaults to false, so with no stored preference the four dividers
        // use GreyCA. Only when it is true do they turn light_black.
        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
            binding.vDivider1.setBackgroundColor(ATraderApp.appContext.getColor(R.color.light_black));
            binding.vDivider2.setBackgroundColor(ATraderApp.appContext.getColor(R.color.light_black));
            binding.vDivider3.setBackgroundColor(ATraderApp.appContext.getColor(R.color.light_black));
            binding.vDivider4.setBackgroundColor(ATraderApp.appContext.getColor(R.color.light_black));
        } else {
            binding.vDivider1.setBackgroundColor(ATraderApp.appContext.getColor(R.color.GreyCA));
            binding.vDivider2.setBackgroundColor(ATraderApp.appContext.getColor(R.color.GreyCA));
            binding.vDivider3.setBackgroundColor(ATraderApp.appContext.getColor(R.color.GreyCA));
            binding.vDivider4.setBackgroundColor(ATraderApp.appContext.getColor(R.color.GreyCA));
        }
    }

}
