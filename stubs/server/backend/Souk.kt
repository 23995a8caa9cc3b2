// Part of the back-end stand-in: the e-souk catalogue (physical goods priced by weight in a symbol) and the branches.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object Souk {
    private var items = JsonArray()
    private var branches = JsonArray()

    /** The catalogue and branches are "soukItems" and "branches" in seed.json; "{base}" in an image URL is this process. */
    fun register(seed: JsonObject) {
        items = seed.getAsJsonArray("soukItems") ?: JsonArray()
        branches = seed.getAsJsonArray("branches") ?: JsonArray()
        BackEnd.route("GET", "api/souk-items") { req ->
            Broker.withSession(req) {
                val base = "http://127.0.0.1:${BackEnd.port}/"
                ok(JsonArray().apply {
                    items.map { it.asJsonObject }.filter { Trading.symbol(it.int("currencyId")) != null }.forEach {
                        add(it.deepCopy().apply { addProperty("itemImageURL", it.str("itemImageURL").replace("{base}", base)) })
                    }
                })
            }
        }
        BackEnd.route("GET", "api/branches") { req -> Broker.withSession(req) { ok(branches) } }
        BackEnd.route("GET", "souk/image/{n}") { req ->
            val n = req.params[0].substringBefore('.').toIntOrNull()
            if (n == null) error(404, "No such image")
            else Reply(200, JsonObject(), mapOf("Content-Type" to "image/png"), bytes = image(n))
        }
    }

    /** A small PNG: a gold bar (a coin for odd [n]) on white, a shade darker for each [n]. */
    private fun image(n: Int): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, 96, 96)
        g.color = Color(212 - 12 * Math.floorMod(n, 5), 175 - 10 * Math.floorMod(n, 5), 55)
        if (Math.floorMod(n, 2) == 1) g.fillOval(12, 12, 72, 72) else g.fillRoundRect(8, 28, 80, 40, 10, 10)
        g.color = Color(150, 115, 20)
        if (Math.floorMod(n, 2) == 1) g.drawOval(12, 12, 72, 72) else g.drawRoundRect(8, 28, 80, 40, 10, 10)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
