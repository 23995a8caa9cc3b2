// Part of the back-end stand-in: the e-souk catalogue (physical goods priced by weight in a symbol) and the branches.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object Souk {
    private var items = JsonArray()
    private var branches = JsonArray()

    /** The catalogue and branches are "soukItems" and "branches" in seed.json. */
    fun register(seed: JsonObject) {
        items = seed.getAsJsonArray("soukItems") ?: JsonArray()
        branches = seed.getAsJsonArray("branches") ?: JsonArray()
        BackEnd.route("GET", "api/souk-items") { req ->
            Broker.withSession(req) { ok(JsonArray().apply { items.filter { Trading.symbol(it.asJsonObject.int("currencyId")) != null }.forEach { add(it) } }) }
        }
        BackEnd.route("GET", "api/branches") { req -> Broker.withSession(req) { ok(branches) } }
    }
}
