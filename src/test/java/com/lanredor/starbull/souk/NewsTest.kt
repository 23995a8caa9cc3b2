/*
 * Checks how NewsDetailActivity fetches, parses and lists RSS feeds, using two local sources. The
 * proxy helper sets the JVM's proxy properties, so the app's request for a real feed URL goes to
 * BackEnd instead, which answers with one item per symbol. The last test serves a fixed two-item
 * RSS document from its own HttpServer. noProxy runs after every test and clears all four
 * properties, so no proxy setting leaks into the next test. openFeed reaches a feed the way a user
 * does, through the drawer item and then a provider row.
 */
package com.lanredor.starbull.souk

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import backend.BackEnd
import backend.State
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import androidx.lifecycle.ViewModelProvider
import com.lanredor.starbull.view.NewsDetailActivity
import com.lanredor.starbull.view.adapter.NewsRecyclerAdapter
import com.lanredor.starbull.view.viewmodel.NewsDetailViewModel
import com.lanredor.starbull.view.fragment.NewsFragment
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/**
 * Issue 9: the news feeds. The feed hosts can't be reached from here: the JVM's HTTP proxy brings the app's
 * plain-HTTP feed request to the back-end stand-in, which answers with its RSS feed (the URLs in the code stay).
 */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * These are the standard JVM proxy properties, which the default ProxySelector reads for HTTP
     * and HTTPS connections.
     */
    private val proxyKeys = listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")

    private fun proxy(port: Int, https: Boolean = false) {
        System.setProperty("http.proxyHost", "127.0.0.1"); System.setProperty("http.proxyPort", "$port")
        if (https) { System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "$port") }
    }

    @After
    fun noProxy() = proxyKeys.forEach { System.clearProperty(it) }

    /** Taps the provider row [id] on the news screen; returns the detail screen it starts. */
    private fun openFeed(id: Int): NewsDetailActivity {
        // Logs in and selects drawer item 11, which must show a visible NewsFragment.
        val (m, f) = Ui.open<NewsFragment>(11L)
        val provider = f.requireView().findViewById<TextView>(id)!!
        provider.performClick()
        val intent = Ui.started(m)
        // The detail screen is told which provider was tapped through this extra, which carries
        // the row's own text.
        assertEquals(provider.text.toString(), intent.getStringExtra("news_provider"))
        return AppDriver.start(intent) as NewsDetailActivity
    }

    @Test
    fun readAFeedsArticlesAndOpenOne() {
        AppDriver.startBackEnd()
        proxy(BackEnd.port)
        val detail = openFeed(R.id.tv_fx_street)
        // The intent keeps the real feed address; only the proxy brings the request to the back
        // end.
        assertEquals("http://xml.fxstreet.com/news/forex-news/index.xml", detail.intent.getStringExtra("url"))
        assertEquals("FXStreet", detail.findViewById<TextView>(R.id.toolbar_title)!!.text.toString())
        // Read under the State lock. The feed is expected to hold one article per symbol whose
        // currencyTypeId is 1, in this order, so row 0 belongs to names[0].
        val names = synchronized(State) { State.symbols.values.filter { it["currencyTypeId"].asInt == 1 }.map { it["name"].asString } }
        val rv = Ui.rv(detail.window.decorView, R.id.rv_news)
        assertTrue(AppDriver.idleUntil { rv.adapter!!.itemCount == names.size })
        assertEquals(View.GONE, detail.findViewById<View>(R.id.progress_bar)!!.visibility)
        val row = Ui.row(rv, 0)
        assertTrue(Ui.text(row, R.id.tv_title).startsWith("${names[0]} trades at "))
        assertTrue(Ui.text(row, R.id.tv_desc).contains("bid "))
        assertTrue(Ui.text(row, R.id.tv_date).isNotEmpty())
        row.performClick()
        val open = Ui.started(detail)
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Each article links to the back end's /rss page, with the symbol name as the fragment.
        assertEquals(Uri.parse("http://127.0.0.1:${BackEnd.port}/rss#${names[0]}"), open.data)
        // A caller that hands setData the list it gave the adapter keeps its articles.
        val articles = ArrayList(ViewModelProvider(detail).get(NewsDetailViewModel::class.java).rssChannel.value!!.articles)
        assertEquals(names.size, NewsRecyclerAdapter(articles, rv, detail).apply { setData(articles) }.itemCount)
    }

    @Test
    fun feedsThatCannotBeReachedShowTheAppsError() {
        AppDriver.startBackEnd()
        // With HTTPS routed to that port as well, the request fails whichever of the two schemes a
        // feed uses.
        proxy(1, https = true)   // nothing listens there
        // Each provider is paired with its own error text.
        for ((id, message) in listOf(R.id.tv_fx_street to "Something went wrong!", R.id.tv_daily_fx to "An error has occurred. Please retry")) {
            val detail = openFeed(id)
            // The expected text is also the assertion message, so a failure names the provider.
            assertTrue(message, AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() == message })
            assertEquals(View.GONE, detail.findViewById<View>(R.id.progress_bar)!!.visibility)
            assertEquals(0, Ui.rv(detail.window.decorView, R.id.rv_news).adapter!!.itemCount)
            // Resets the recorded toasts, so the next provider is checked against its own toast
            // only.
            ShadowToast.reset()
        }
    }

    @Test
    fun fxStreetSummariesBecomeTheRowDescriptionsOtherFeedsKeepTheirs() {
        // Two items, each with both a description and an fxstnewsns:summary, so one document shows
        // which field becomes the row text.
        val feed = """<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0" xmlns:fxstnewsns="http://www.fxstreet.com/syndicate/rss/namespaces/">
<channel><title>Forex news</title><link>http://example.org/</link><description>All the news</description>
<item><title>EUR/USD climbs</title><link>http://example.org/1</link><description>Long story of the euro</description>
<fxstnewsns:summary>Euro up on data</fxstnewsns:summary><pubDate>Mon, 06 May 2024 10:00:00 GMT</pubDate></item>
<item><title>Gold flat</title><link>http://example.org/2</link><description>Long story of gold</description>
<fxstnewsns:summary>Gold steady</fxstnewsns:summary><pubDate>Mon, 06 May 2024 09:00:00 GMT</pubDate></item>
</channel></rss>"""
        // Port 0 lets the system pick a free port. The "/" context answers every path with the
        // same feed and its exact length.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> val b = feed.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/feed.xml"
            // The "from" extra chooses the parsing: "forex" takes the summaries, while "daily"
            // keeps the descriptions.
            for ((from, descriptions) in listOf("forex" to listOf("Euro up on data", "Gold steady"),
                    "daily" to listOf("Long story of the euro", "Long story of gold"))) {
                // Starts the detail screen directly, without the news screen; no proxy is set
                // here, so the request goes straight to the local server.
                val detail = AppDriver.start(Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity::class.java)
                    .putExtra("from", from).putExtra("url", url).putExtra("news_provider", "Forex"))
                val rv = Ui.rv(detail.window.decorView, R.id.rv_news)
                assertTrue(from, AppDriver.idleUntil { rv.adapter!!.itemCount == 2 })
                assertEquals(listOf("EUR/USD climbs", "Gold flat"), (0..1).map { Ui.text(Ui.row(rv, it), R.id.tv_title) })
                assertEquals(from, descriptions, (0..1).map { Ui.text(Ui.row(rv, it), R.id.tv_desc) })
            }
        } finally {
            // Stops without delay, and because it sits in finally it runs even when an assertion
            // fails.
            server.stop(0)
        }
    }
}
