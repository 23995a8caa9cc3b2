// Part of the back-end stand-in: the server directory (the list of broker servers the app offers).
package backend

import com.google.gson.JsonArray

object Directory {
    fun register() {
        BackEnd.route("GET", "servers.json") { Reply(200, entries()) }
    }

    /** The seed's entries, their "{base}" and "{localbase}" pointing at this process. */
    fun entries(): JsonArray {
        val base = "http://127.0.0.1:${BackEnd.port}/"
        val text = BackEnd.gson.toJson(State.servers).replace("{base}", base)
            .replace("{localbase}", "http://localhost:${BackEnd.port}/")   // the same process under another host name
        return BackEnd.gson.fromJson(text, JsonArray::class.java)
    }
}
