// Part of the back-end stand-in: the price feed, a random walk from each symbol's seed price,
// published on Redis (channel messageQueue) in the app's quote message shape. It keeps each symbol's price
// history for the charts; the part before start-up is the same walk run backwards from the seed price.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import redis.clients.jedis.Jedis
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.Timer
import kotlin.concurrent.timer
import kotlin.math.pow
import kotlin.math.round

object Feed {
    val redisHost: String = System.getProperty("starbull.redis.host", "127.0.0.1")
    val redisPort: Int = Integer.getInteger("starbull.redis.port", 6391)
    private val random = Random(7)
    private var ticker: Timer? = null
    private var jedis: Jedis? = null

    class Tick(val time: Long, val bid: Double, val ask: Double)
    val history = HashMap<Int, ArrayList<Tick>>()   // by symbol id, oldest first

    fun start() {
        synchronized(State) { backfill() }
        ticker = timer("feed", daemon = true, initialDelay = 1000, period = 1000) { tick() }
    }

    fun stop() {
        ticker?.cancel(); ticker = null
        jedis?.close(); jedis = null
    }

    /** The server's clock (GMT+3), in which every date that the stand-in writes or parses is given. */
    val zone: TimeZone = TimeZone.getTimeZone("GMT+3")

    /** A format for the server's dates, on its clock. */
    fun dateFormat(pattern: String = "yyyy-MM-dd HH:mm:ss"): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.ENGLISH).apply { timeZone = zone }

    fun now(): String = dateFormat().format(Date())

    /** A minute a point over the last two days, an hour a point over the hundred days before. */
    private fun backfill() {
        history.clear()
        val walk = Random(11)
        val start = System.currentTimeMillis()
        for (s in State.symbols.values) {
            if (s["currencyTypeId"]?.asInt != 1) continue
            val scale = 10.0.pow(s["decimalDigits"].asInt)
            val spread = s["ask"].asDouble - s["bid"].asDouble
            var bid = s["bid"].asDouble
            var time = start
            val past = ArrayList<Tick>()
            for (i in 0 until 2 * 1440 + 100 * 24) {
                val minutes = i < 2 * 1440
                time -= if (minutes) 60_000L else 3_600_000L
                bid = round((bid - bid * (if (minutes) 0.0005 else 0.002) * walk.nextGaussian()) * scale) / scale
                past.add(Tick(time, bid, round((bid + spread) * scale) / scale))
            }
            past.reverse()
            history[s["id"].asInt] = past
        }
    }

    /** Moves every tradable symbol one step and publishes the new quotes. */
    fun tick() {
        val quotes = JsonArray()
        synchronized(State) {
            for (s in State.symbols.values) {
                if (s["currencyTypeId"]?.asInt != 1) continue
                val digits = s["decimalDigits"].asInt
                val scale = 10.0.pow(digits)
                val bid = s["bid"].asDouble
                val spread = s["ask"].asDouble - bid
                val step = bid * 0.0005 * random.nextGaussian()
                val newBid = round((bid + step) * scale) / scale
                s.addProperty("bid", newBid)
                s.addProperty("ask", round((newBid + spread) * scale) / scale)
                s.addProperty("high", maxOf(s["high"]?.asDouble ?: newBid, newBid))
                s.addProperty("low", minOf(s["low"]?.asDouble ?: newBid, newBid))
                s.addProperty("time", now())
                history.getOrPut(s["id"].asInt) { ArrayList() }.apply {
                    add(Tick(System.currentTimeMillis(), newBid, s["ask"].asDouble))
                    if (size > 300_000) subList(0, 50_000).clear()
                }
                quotes.add(JsonObject().apply {
                    addProperty("id", s["id"].asInt)
                    addProperty("bid", s["bid"].asDouble)
                    addProperty("ask", s["ask"].asDouble)
                    addProperty("high", s["high"].asDouble)
                    addProperty("low", s["low"].asDouble)
                    addProperty("time", s["time"].asString)
                })
            }
            Trading.onPrices()
            Alerts.onPrices()
        }
        publish("messageQueue", JsonObject().apply {
            addProperty("ERROR_MESSAGE", "Successful Communication")
            add("quotes", quotes)
        }.toString())
    }

    /** Publishes on Redis; while Redis is down the message is dropped and the next call tries again. */
    @Synchronized
    fun publish(channel: String, message: String) {
        try {
            val j = jedis ?: Jedis(redisHost, redisPort).also { it.auth(""); jedis = it }
            j.publish(channel, message)
        } catch (e: Exception) {
            jedis?.close()
            jedis = null
        }
    }
}
