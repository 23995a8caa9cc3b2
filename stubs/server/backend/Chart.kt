// Part of the back-end stand-in: chart candles built from the price history the Feed keeps.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date

object Chart {
    fun register() {
        BackEnd.route("GET", "api/chart-data") { req ->
            Broker.withSession(req) {
                val symbolId = req.query["currencyId"]?.toIntOrNull()
                val period = req.query["period"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
                val limit = req.query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 100
                val format = Feed.dateFormat()
                val until = req.query["offsetDate"]?.takeIf { it.isNotBlank() }?.let { runCatching { format.parse(it).time }.getOrNull() }
                    ?: Long.MAX_VALUE
                if (symbolId == null || Feed.history[symbolId] == null) error(404, "Symbol not found")
                else ok(candles(symbolId, req.query["priceType"] == "ask", period, until, limit))
            }
        }
    }

    /** The last [limit] candles of [period] minutes ending before [until], oldest first. */
    fun candles(symbolId: Int, ask: Boolean, period: Int, until: Long, limit: Int): JsonArray {
        val length = period * 60_000L
        val bars = LinkedHashMap<Long, DoubleArray>()   // start -> open, high, low, close
        for (t in Feed.history[symbolId].orEmpty()) {
            if (t.time >= until) break
            val price = if (ask) t.ask else t.bid
            val bar = bars.getOrPut(t.time / length * length) { doubleArrayOf(price, price, price, price) }
            bar[1] = maxOf(bar[1], price); bar[2] = minOf(bar[2], price); bar[3] = price
        }
        val format = Feed.dateFormat()
        return JsonArray().apply {
            bars.entries.toList().takeLast(limit).forEach { (start, bar) ->
                add(JsonObject().apply {
                    addProperty("time", format.format(Date(start)))
                    addProperty("open", bar[0]); addProperty("high", bar[1]); addProperty("low", bar[2]); addProperty("close", bar[3])
                })
            }
        }
    }
}
