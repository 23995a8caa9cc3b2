// Stand-in for the app's back end: the server directory, the broker's HTTP API and its Redis publisher.
// One program: `BackEnd.start()` from the tests, or its main() from stubs/run-backend.sh. Its state lives in
// memory, seeded from stubs/server/seed.json.
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class Request(
    val method: String,
    val path: String,
    val params: List<String>,
    val query: Map<String, String>,
    val body: String,
    val session: String?
) {
    fun json(): JsonElement = JsonParser.parseString(body.ifBlank { "null" })
    fun obj(): JsonObject = json().asJsonObject
    fun array(): JsonArray = json().asJsonArray
}

class Reply(val status: Int, val body: JsonElement, val headers: Map<String, String> = emptyMap(), val text: String? = null,
            val bytes: ByteArray? = null)

class Route(val method: String, pattern: String, val handler: (Request) -> Reply) {
    val regex = Regex("^" + pattern.replace(Regex("\\{[^/]+}"), "([^/]+)") + "$")
}

fun ok(data: JsonElement?, message: String = ""): Reply =
    Reply(200, JsonObject().apply { add("data", data); addProperty("message", message) })

fun error(status: Int, message: String): Reply =
    Reply(status, JsonObject().apply { addProperty("message", message) })

/** A reply that is not JSON (an RSS feed, an HTML page). */
fun page(text: String, contentType: String): Reply =
    Reply(200, JsonObject(), mapOf("Content-Type" to contentType), text)

object BackEnd {
    const val DEFAULT_PORT = 8931
    val gson = Gson()

    private var http: HttpServer? = null
    private val routes = ArrayList<Route>()
    var port = DEFAULT_PORT
        private set

    /** Paths a test puts behind a failing gateway: they answer 502 with its HTML page. */
    val gatewayDown: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun route(method: String, pattern: String, handler: (Request) -> Reply) {
        routes.add(Route(method, pattern, handler))
    }

    @Synchronized
    fun start(port: Int = Integer.getInteger("starbull.backend.port", DEFAULT_PORT)) {
        if (http != null) return
        this.port = port
        val seedFile = File(System.getProperty("starbull.seed", "stubs/server/seed.json"))
        val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
        State.load(seed)
        Trading.reset()
        routes.clear()
        Directory.register()
        Broker.register()
        Trading.register()
        Accounts.register()
        Alerts.register()
        Requests.register()
        Mails.register(seed)
        Souk.register(seed)
        Chart.register()
        Pages.register()
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { handle(it) }
            start()
        }
        Feed.start()
    }

    @Synchronized
    fun stop() {
        Feed.stop()
        http?.stop(0)
        http = null
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            // a request through this process as an HTTP proxy (the tests' way to the app's news feeds) gets the RSS feed
            val proxied = ex.requestURI.host.let { it != null && it != "127.0.0.1" && it != "localhost" }
            val path = if (proxied) "rss" else ex.requestURI.rawPath.trimStart('/')
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val session = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
                .map { it.trim() }.firstOrNull { it.startsWith("sessionid=") }?.substringAfter('=')
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val match = routes.firstNotNullOfOrNull { r ->
                if (r.method != ex.requestMethod) null
                else r.regex.find(path)?.let { r to it.groupValues.drop(1) }
            }
            if (path in gatewayDown) Reply(502, JsonObject(), mapOf("Content-Type" to "text/html"), "<html><body><h1>502 Bad Gateway</h1></body></html>")
            else if (match == null) error(404, "Not found: ${ex.requestMethod} /$path")
            else synchronized(State) {
                match.first.handler(Request(ex.requestMethod, path, match.second, query, body, session))
            }
        } catch (e: Exception) {
            error(500, e.toString())
        }
        val bytes = reply.bytes ?: (reply.text ?: gson.toJson(reply.body)).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main() {
    BackEnd.start()
    println("back-end stand-in on http://127.0.0.1:${BackEnd.port}/")
}
