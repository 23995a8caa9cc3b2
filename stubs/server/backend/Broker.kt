// Part of the back-end stand-in: the broker's HTTP API (session and account data).
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object Broker {
    fun register() {
        BackEnd.route("POST", "api/login") { login(it) }
        BackEnd.route("POST", "api/logout") { req ->
            req.session?.let { State.sessions.remove(it) }
            ok(null, "Logged out")
        }
        BackEnd.route("POST", "api/heartbeat") { req -> withSession(req) { ok(JsonArray()) } }
        BackEnd.route("GET", "api/users") { req ->
            withSession(req) { s -> ok(JsonArray().apply { State.accountsOf(s.username).forEach { add(State.publicUser(it)) } }) }
        }
        BackEnd.route("GET", "api/symbols") { req ->
            withSession(req) { ok(JsonArray().apply { State.symbols.values.forEach { add(it) } }) }
        }
        BackEnd.route("GET", "api/financial-standing/{userId}") { req ->
            withAccount(req, req.params[0]) { ok(Trading.standing(it)) }
        }
        BackEnd.route("GET", "api/generic-policy") { req ->
            withSession(req) {
                val id = req.query["id"]?.toIntOrNull()
                val policy = State.genericPolicies.map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }
                if (policy == null) error(404, "Generic policy not found") else ok(policy)
            }
        }
        BackEnd.route("GET", "api/currency-policies/{userId}") { req ->
            withAccount(req, req.params[0]) { ok(State.currencyPolicies) }
        }
    }

    private fun login(req: Request): Reply {
        val form = req.obj()
        val login = State.logins[form["userName"]?.asString ?: ""]
            ?: return error(401, "User not found")
        if (login["password"].asString != form["password"]?.asString) return error(401, "Invalid username or password")
        if (!login["verified"].asBoolean) return error(403, "Email not verified")
        val first = State.accountsOf(login["username"].asString).firstOrNull()
            ?: return error(403, "No trading account")
        val session = State.openSession(login["username"].asString, first["id"].asString)
        val body = JsonObject().apply {
            addProperty("message", "")
            addProperty("userId", first["id"].asString)
            addProperty("currencyId", first["currencyId"].asString)
            addProperty("forceChangePassword", login["forceChangePassword"].asBoolean)
            addProperty("termsAccepted", login["termsAccepted"].asBoolean)
            addProperty("canTransferMoney", true)
            addProperty("canTransferPosition", true)
            addProperty("validLotsLocation", 2)
            addProperty("serverGmtOffset", Feed.zone.rawOffset / 3_600_000.0)
        }
        return Reply(200, body, mapOf("Set-Cookie" to "sessionid=$session; Path=/"))
    }

    fun withSession(req: Request, block: (State.Session) -> Reply): Reply =
        State.session(req)?.let(block) ?: error(401, "Session expired")

    /** The account, when it belongs to the session's login. */
    fun withAccount(req: Request, userId: String, block: (JsonObject) -> Reply): Reply = withSession(req) { s ->
        val account = State.accountsOf(s.username).firstOrNull { it["id"].asString == userId }
        if (account == null) error(404, "Account not found") else block(account)
    }
}
