// Part of the back-end stand-in: logins (terms, password, demo sign-up, e-mail verification, deletion, device token).
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Random

object Accounts {
    val tokens = HashMap<String, String>()   // e-mail verification tokens, by e-mail
    private val random = Random()

    fun register() {
        tokens.clear()
        State.logins.values.filter { !it["verified"].asBoolean }.forEach { newToken(it.str("email")) }
        BackEnd.route("POST", "api/accept-terms") { req ->
            Broker.withSession(req) { s ->
                State.logins[s.username]?.addProperty("termsAccepted", true)
                ok(null, "Terms accepted")
            }
        }
        BackEnd.route("POST", "api/change-password") { req -> Broker.withSession(req) { s -> changePassword(s, req.obj()) } }
        BackEnd.route("POST", "api/signup") { req -> signUp(req.obj()) }
        BackEnd.route("POST", "api/verify-email") { req -> verify(req.obj()) }
        BackEnd.route("POST", "api/resend-token") { req ->
            val email = req.query["email"] ?: ""
            val login = byEmail(email)
            when {
                login == null -> error(404, "Email not found")
                login["verified"].asBoolean -> error(400, "Email already verified")
                else -> { newToken(email); ok(null, "A new verification token was sent to $email") }
            }
        }
        BackEnd.route("POST", "api/users/delete") { req -> Broker.withSession(req) { s -> deleteLogin(s, req.obj()) } }
        BackEnd.route("POST", "api/device-token") { req ->
            Broker.withSession(req) { s -> s.deviceToken = req.query["token"]; ok(null) }
        }
    }

    private fun byEmail(email: String): JsonObject? =
        State.logins.values.firstOrNull { it.str("email").equals(email.trim(), ignoreCase = true) }

    /** A new token for [email], "sent" by printing it. */
    private fun newToken(email: String) {
        val token = String.format("%06d", random.nextInt(1_000_000))
        tokens[email.lowercase()] = token
        println("verification token for $email: $token")
    }

    private fun changePassword(s: State.Session, f: JsonObject): Reply {
        val login = State.logins[s.username] ?: return error(401, "Session expired")
        return when {
            login.str("password") != f.str("currentPassword") -> error(400, "Current password is incorrect")
            f.str("newPassword").isEmpty() -> error(400, "New password is required")
            f.str("newPassword") != f.str("confirmPassword") -> error(400, "New password and confirmation do not match")
            else -> {
                login.addProperty("password", f.str("newPassword"))
                login.addProperty("forceChangePassword", false)
                ok(null, "Password changed")
            }
        }
    }

    /** A new unverified login with one demo trading account under the server's demo parent. */
    private fun signUp(f: JsonObject): Reply {
        val username = f.str("username").trim()
        val email = f.str("email").trim()
        val parent = f.str("parent_id")
        return when {
            State.servers.none { it.str("demoParentUserID") == parent && parent != "-1" } ->
                error(400, "Demo accounts are not offered on this server")
            username.isEmpty() || email.isEmpty() || f.str("password").isEmpty() ->
                error(400, "User name, e-mail and password are required")
            State.logins.containsKey(username) -> error(400, "User name already taken")
            byEmail(email) != null -> error(400, "E-mail already registered")
            else -> {
                val id = ((State.accounts.keys.mapNotNull { it.toLongOrNull() }.maxOrNull() ?: 1000L) + 1).toString()
                State.accounts[id] = JsonObject().apply {
                    addProperty("id", id); addProperty("accountId", id); addProperty("accountIdPrefix", "D-")
                    addProperty("firstName", f.str("f_name")); addProperty("lastName", f.str("l_name"))
                    addProperty("demo", true); addProperty("currencySign", "$"); addProperty("isPhysical", false)
                    addProperty("userType", 1); addProperty("creditLoanPercentage", 0.0); addProperty("currencyId", 1)
                    addProperty("balance", f.dbl("account_balance").takeIf { it > 0 } ?: 10000.0)
                    addProperty("credit", 0.0); addProperty("secondPassword", f.str("password"))
                    addProperty("clientGenericPolicyId", 1); addProperty("parentId", parent)
                }
                State.logins[username] = JsonObject().apply {
                    addProperty("username", username); addProperty("password", f.str("password"))
                    addProperty("email", email); addProperty("phone", f.str("phone")); addProperty("country", f.str("country"))
                    addProperty("verified", false); addProperty("forceChangePassword", false)
                    addProperty("termsAccepted", false); add("accounts", JsonArray().apply { add(id) })
                }
                newToken(email)
                ok(null, "Account created. A verification token was sent to $email")
            }
        }
    }

    private fun verify(f: JsonObject): Reply {
        val login = byEmail(f.str("email")) ?: return error(404, "Email not found")
        return when {
            login["verified"].asBoolean -> ok(null, "Email already verified")
            tokens[f.str("email").trim().lowercase()] != f.str("token").trim() -> error(400, "Invalid verification token")
            else -> {
                login.addProperty("verified", true)
                tokens.remove(f.str("email").trim().lowercase())
                ok(null, "Email verified, you can log in now")
            }
        }
    }

    /** Removes the session's login, its accounts and their trading data, and ends its sessions. */
    private fun deleteLogin(s: State.Session, f: JsonObject): Reply {
        val login = State.logins[s.username] ?: return error(401, "Session expired")
        if (login.str("password") != f.str("password")) return error(400, "Password is incorrect")
        for (id in login.getAsJsonArray("accounts").map { it.asString }) {
            State.accounts.remove(id)
            Trading.positions.remove(id); Trading.orders.remove(id); Trading.history.remove(id)
        }
        State.logins.remove(s.username)
        State.sessions.values.removeIf { it.username == s.username }
        return ok(JsonObject().apply { addProperty("username", s.username) }, "User deleted")
    }
}
