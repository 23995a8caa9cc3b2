// Part of the back-end stand-in: price and frequency alerts per account; price alerts are checked on every quote.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object Alerts {
    val alerts = LinkedHashMap<String, MutableList<JsonObject>>()   // by account id
    private var nextId = 7000L

    fun alertsOf(account: String) = alerts.getOrPut(account) { ArrayList() }

    fun register() {
        alerts.clear(); nextId = 7000L
        BackEnd.route("GET", "api/alerts/{userId}") { req ->
            Broker.withAccount(req, req.params[0]) { a -> ok(JsonArray().apply { alertsOf(a.id()).forEach { add(it) } }) }
        }
        BackEnd.route("POST", "api/alerts/price") { req ->
            each(req, req.array()) { s, f ->
                create(s, f.str("userId"), f.asJsonObject.int("symbolId"), f.asJsonObject.int("priceType"),
                    f.asJsonObject.int("condition"), f.dbl("price"), 0, f.str("comment"))
            }
        }
        BackEnd.route("POST", "api/alerts/frequent") { req ->
            each(req, req.array()) { s, f ->
                create(s, f.str("userId"), f.asJsonObject.int("symbolId"), 0, 0, 0.0, f.asJsonObject.int("mins"), f.str("comment"))
            }
        }
        BackEnd.route("PUT", "api/alerts/price") { req ->
            each(req, JsonArray().apply { add(req.obj()) }) { s, f -> update(s, f.asJsonObject, price = true) }
        }
        BackEnd.route("PUT", "api/alerts/frequent") { req ->
            each(req, JsonArray().apply { add(req.obj()) }) { s, f -> update(s, f.asJsonObject, price = false) }
        }
        BackEnd.route("POST", "api/alerts/price/delete") { req -> each(req, req.array()) { s, e -> delete(s, e.asLong, price = true) } }
        BackEnd.route("POST", "api/alerts/frequent/delete") { req -> each(req, req.array()) { s, e -> delete(s, e.asLong, price = false) } }
    }

    /** Runs [op] for each item sent by the session's login; one OperationResult per item. */
    fun each(req: Request, items: JsonArray, op: (State.Session, JsonElement) -> Pair<Long, String>): Reply =
        Broker.withSession(req) { s ->
            ok(JsonArray().apply {
                items.map { op(s, it) }.forEach { (id, msg) ->
                    add(JsonObject().apply { addProperty("id", id); addProperty("message", msg) })
                }
            })
        }

    private fun create(s: State.Session, acc: String, symbolId: Int, symbolType: Int, condition: Int, price: Double,
                       minutes: Int, comment: String): Pair<Long, String> {
        if (State.accountsOf(s.username).none { it.id() == acc }) return 0L to "Account not found"
        val sym = Trading.symbol(symbolId)
        if (sym == null || sym.int("currencyTypeId") != 1) return 0L to "Symbol not found"
        if (symbolType == 0 && minutes !in 1..1500) return 0L to "Frequency must be 1 to 1500 minutes"
        if (symbolType != 0 && (symbolType !in 1..2 || condition !in 1..2 || price <= 0)) return 0L to "Alert not valid"
        val alert = JsonObject().apply {
            addProperty("id", ++nextId); addProperty("currencyId", symbolId); addProperty("symbolType", symbolType)
            addProperty("alertConditionType", condition); addProperty("price", price); addProperty("frequency", minutes)
            addProperty("enable", true); addProperty("comment", comment)
        }
        alertsOf(acc).add(alert)
        Trading.publish(acc, 79, "id", alert.long("id"))
        return alert.long("id") to ""
    }

    private fun find(s: State.Session, id: Long, price: Boolean): Pair<String, JsonObject>? =
        State.accountsOf(s.username).map { it.id() }.firstNotNullOfOrNull { acc ->
            alertsOf(acc).firstOrNull { it.long("id") == id && (it.int("symbolType") != 0) == price }?.let { acc to it }
        }

    private fun update(s: State.Session, f: JsonObject, price: Boolean): Pair<Long, String> {
        val id = f.long("alertId")
        val (acc, alert) = find(s, id, price) ?: return id to "Alert not found"
        if (Trading.symbol(f.int("symbolId")) == null) return id to "Symbol not found"
        if (price && (f.int("priceType") !in 1..2 || f.int("condition") !in 1..2 || f.dbl("price") <= 0)) return id to "Alert not valid"
        if (!price && f.int("mins") !in 1..1500) return id to "Frequency must be 1 to 1500 minutes"
        alert.addProperty("currencyId", f.int("symbolId"))
        alert.addProperty("comment", f.str("comment"))
        alert.addProperty("enable", f["enable"]?.asBoolean ?: true)
        if (price) {
            alert.addProperty("symbolType", f.int("priceType"))
            alert.addProperty("alertConditionType", f.int("condition"))
            alert.addProperty("price", f.dbl("price"))
            alert.remove("hitDate")   // a changed alert may hit again
        } else {
            alert.addProperty("frequency", f.int("mins"))
        }
        Trading.publish(acc, 80, "id", id)
        return id to ""
    }

    private fun delete(s: State.Session, id: Long, price: Boolean): Pair<Long, String> {
        val (acc, alert) = find(s, id, price) ?: return id to "Alert not found"
        alertsOf(acc).remove(alert)
        Trading.publish(acc, 81, "id", id)
        return id to ""
    }

    /** After every price move: an enabled price alert not hit yet whose condition holds gets its hit date (token 89). */
    fun onPrices() {
        for ((acc, list) in alerts) {
            for (alert in list) {
                if (alert.int("symbolType") == 0 || !alert["enable"].asBoolean || alert.has("hitDate")) continue
                val sym = Trading.symbol(alert.int("currencyId")) ?: continue
                val now = if (alert.int("symbolType") == 1) sym.dbl("bid") else sym.dbl("ask")
                val hit = if (alert.int("alertConditionType") == 1) now >= alert.dbl("price") else now <= alert.dbl("price")
                if (!hit) continue
                alert.addProperty("hitDate", Feed.now() + ".000")
                Trading.publish(acc, 89, "id", alert.long("id"))
            }
        }
    }
}
