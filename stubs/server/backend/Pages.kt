// Part of the back-end stand-in: the non-JSON pages, a market news RSS feed and the real-account page.
package backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Pages {
    fun register() {
        BackEnd.route("GET", "rss") { page(rss(), "application/rss+xml; charset=utf-8") }
        BackEnd.route("GET", "real-account") {
            page("""<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Open a real account</title></head>
<body><h1>Open a real account</h1>
<p>Real accounts are opened at our branches. Bring an identity document and proof of address; an account manager
will set up your trading account and send your login details by e-mail.</p>
<p>Demo accounts can be opened from the app's sign-up screen.</p>
</body></html>
""", "text/html; charset=utf-8")
        }
    }

    /** One item per tradable symbol with its current quote and day range. */
    private fun rss(): String {
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(Date())
        val base = "http://127.0.0.1:${BackEnd.port}/"
        val items = State.symbols.values.filter { it.int("currencyTypeId") == 1 }.joinToString("") { s ->
            """  <item>
    <title>${s.str("name")} trades at ${s.str("bid")}</title>
    <link>${base}rss#${s.str("name")}</link>
    <guid isPermaLink="false">${s.str("name")}-${s.str("time")}</guid>
    <pubDate>$date</pubDate>
    <description>${s.str("description")}: bid ${s.str("bid")}, ask ${s.str("ask")}, day range ${s.str("low").ifEmpty { s.str("bid") }} - ${s.str("high").ifEmpty { s.str("bid") }}.</description>
  </item>
"""
        }
        return """<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0">
<channel>
  <title>Starbull market news</title>
  <link>$base</link>
  <description>Quotes of the back-end stand-in's symbols</description>
  <lastBuildDate>$date</lastBuildDate>
$items</channel>
</rss>
"""
    }
}
