// Part of the back-end stand-in: internal mails between logins (each addressee gets its own copy).
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date

object Mails {
    val mails = LinkedHashMap<Int, JsonObject>()   // by mailId
    private val owners = HashMap<Int, String>()    // mailId -> addressee's username
    private var nextId = 100

    private fun stamp(millis: Long): String = Feed.dateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date(millis))

    /** Seeds the welcome mails ("mails" in seed.json, each dated hoursAgo before start-up) and the routes. */
    fun register(seed: JsonObject) {
        mails.clear(); owners.clear(); nextId = 100
        seed.getAsJsonArray("mails")?.forEach {
            val m = it.asJsonObject
            deliver(m.str("to"), m.str("senderUsername"), m.str("mailSubject"), m.str("mailBody"),
                System.currentTimeMillis() - m.long("hoursAgo") * 3_600_000L)
        }
        BackEnd.route("GET", "api/mails") { req ->
            Broker.withSession(req) { s ->
                val from = req.query["fromDate"] ?: ""
                val to = req.query["toDate"] ?: "9999"
                ok(JsonArray().apply {
                    inbox(s).filter { it.str("mailDate") >= from && it.str("mailDate").take(19) <= to }
                        .sortedByDescending { it.str("mailDate") }
                        .forEach { add(it.deepCopy().apply { addProperty("mailBody", "") }) }
                })
            }
        }
        BackEnd.route("GET", "api/mails/{mailId}") { req ->
            Broker.withSession(req) { s -> own(s, req.params[0])?.let { ok(it) } ?: error(404, "Mail not found") }
        }
        BackEnd.route("POST", "api/mails/{mailId}/read") { req ->
            Broker.withSession(req) { s ->
                val mail = own(s, req.params[0]) ?: return@withSession error(404, "Mail not found")
                mail.addProperty("isRead", true)
                notify(s.username, 61, JsonObject().apply { addProperty("mailId", mail.int("mailId")) })
                ok(JsonArray().apply { add(JsonObject().apply { addProperty("id", mail.int("mailId")); addProperty("message", "") }) })
            }
        }
        BackEnd.route("POST", "api/mails") { req -> Broker.withSession(req) { s -> send(s, req.obj()) } }
        BackEnd.route("DELETE", "api/mails/{mailId}") { req ->
            Broker.withSession(req) { s ->
                val mail = own(s, req.params[0]) ?: return@withSession error(404, "Mail not found")
                mails.remove(mail.int("mailId")); owners.remove(mail.int("mailId"))
                notify(s.username, 61, JsonObject().apply { addProperty("mailId", mail.int("mailId")) })
                ok(mail, "Mail deleted")
            }
        }
    }

    private fun inbox(s: State.Session) = mails.values.filter { owners[it.int("mailId")] == s.username }

    private fun own(s: State.Session, id: String): JsonObject? =
        id.toIntOrNull()?.let { mails[it] }?.takeIf { owners[it.int("mailId")] == s.username }

    fun deliver(to: String, from: String, subject: String, body: String, millis: Long): JsonObject {
        val mail = JsonObject().apply {
            addProperty("mailId", ++nextId); addProperty("mailDate", stamp(millis)); addProperty("senderUsername", from)
            addProperty("mailSubject", subject); addProperty("mailBody", body); addProperty("isRead", false)
        }
        mails[nextId] = mail
        owners[nextId] = to
        return mail
    }

    /** Sends a copy to each addressee (names may also come comma-separated) and tells each of their accounts (token 60). */
    private fun send(s: State.Session, f: JsonObject): Reply {
        val names = f.getAsJsonArray("usernames")?.flatMap { it.asString.split(',') }?.map { it.trim() }
            ?.filter { it.isNotEmpty() }?.distinct().orEmpty()
        val unknown = names.filter { !State.logins.containsKey(it) }
        return when {
            names.isEmpty() -> error(400, "No addressee")
            unknown.isNotEmpty() -> error(404, "User not found: " + unknown.joinToString(", "))
            f.str("subject").isBlank() -> error(400, "Subject is required")
            else -> {
                val sent = JsonArray()
                for (name in names) {
                    val mail = deliver(name, s.username, f.str("subject"), f.str("content"), System.currentTimeMillis())
                    notify(name, 60, mail)
                    sent.add(mail)
                }
                ok(sent, "Mail sent")
            }
        }
    }

    /** Publishes a mail event to every account of [username]. */
    private fun notify(username: String, token: Int, data: JsonObject) {
        State.accountsOf(username).forEach { a ->
            Feed.publish("messageQueue", JsonObject().apply {
                addProperty("FUNCTION_TOKEN", token.toString()); addProperty("AFFECTED_ID", a.id()); add("data", data)
            }.toString())
        }
    }
}
