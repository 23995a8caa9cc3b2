// Part of the back-end stand-in: the in-memory state, loaded from seed.json.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID

object State {
    lateinit var servers: JsonArray
    val logins = LinkedHashMap<String, JsonObject>()      // by username
    val accounts = LinkedHashMap<String, JsonObject>()    // by User.id
    val symbols = LinkedHashMap<Int, JsonObject>()        // by Symbol.id
    lateinit var currencyPolicies: JsonArray
    lateinit var genericPolicies: JsonArray
    val sessions = HashMap<String, Session>()             // by sessionid cookie

    class Session(val username: String, var userId: String) {
        var deviceToken: String? = null
    }

    fun load(seed: JsonObject) {
        servers = seed.getAsJsonArray("servers")
        logins.clear(); accounts.clear(); symbols.clear(); sessions.clear()
        seed.getAsJsonArray("logins").forEach { val o = it.asJsonObject; logins[o["username"].asString] = o }
        seed.getAsJsonArray("accounts").forEach { val o = it.asJsonObject; accounts[o["id"].asString] = o }
        seed.getAsJsonArray("symbols").forEach { val o = it.asJsonObject; symbols[o["id"].asInt] = o }
        currencyPolicies = seed.getAsJsonArray("currencyPolicies")
        genericPolicies = seed.getAsJsonArray("genericPolicies")
    }

    fun openSession(username: String, userId: String): String =
        UUID.randomUUID().toString().also { sessions[it] = Session(username, userId) }

    fun session(req: Request): Session? = req.session?.let { sessions[it] }

    /** The accounts of a login, as the app's User model reads them (no secrets). */
    fun accountsOf(username: String): List<JsonObject> =
        logins[username]?.getAsJsonArray("accounts")?.mapNotNull { accounts[it.asString] }.orEmpty()

    fun publicUser(account: JsonObject): JsonObject =
        account.deepCopy().apply { remove("secondPassword") }
}
