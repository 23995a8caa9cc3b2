// Part of the back-end stand-in: the trading engine (positions, pending and SL/TP orders, history, standing).
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object Trading {
    val positions = LinkedHashMap<String, MutableList<JsonObject>>()   // by account id
    val orders = LinkedHashMap<String, MutableList<JsonObject>>()      // entry (1-4) and SL/TP (5) orders
    val history = LinkedHashMap<String, MutableList<JsonObject>>()
    private var nextId = 5000L

    fun reset() { positions.clear(); orders.clear(); history.clear(); nextId = 5000L }

    private fun newId() = ++nextId
    fun positionsOf(account: String) = positions.getOrPut(account) { ArrayList() }
    fun ordersOf(account: String) = orders.getOrPut(account) { ArrayList() }
    fun historyOf(account: String) = history.getOrPut(account) { ArrayList() }

    fun register() {
        BackEnd.route("GET", "api/positions/{userId}") { req ->
            Broker.withAccount(req, req.params[0]) { a -> ok(JsonArray().apply { positionsOf(a.id()).forEach { add(priced(it)) } }) }
        }
        BackEnd.route("GET", "api/orders/{userId}") { req ->
            Broker.withAccount(req, req.params[0]) { a -> ok(JsonArray().apply { ordersOf(a.id()).forEach { add(it) } }) }
        }
        BackEnd.route("GET", "api/histories") { req ->
            Broker.withAccount(req, req.query["tradingAccountId"] ?: "") { a ->
                val from = req.query["fromDate"] ?: ""
                val to = req.query["toDate"] ?: "9999"
                ok(JsonArray().apply { historyOf(a.id()).filter { it.str("dateTime") in from..to }.forEach { add(it) } })
            }
        }
        BackEnd.route("POST", "api/market") { req ->
            val f = req.obj()
            Broker.withAccount(req, f.str("userId")) { a ->
                results(listOf(openPosition(a, f.int("symbolId"), f.int("posType"), f.dbl("posAmount"), f.str("comment"))))
            }
        }
        BackEnd.route("POST", "api/positions/close") { req ->
            write(req, req.array()) { s, f -> closePosition(s, f.long("ticketId"), f.dbl("amount"), f.str("comment")) }
        }
        BackEnd.route("POST", "api/positions/close-all") { req ->
            write(req, req.obj().getAsJsonArray("positions")) { s, f -> closePosition(s, f.long("ticketId"), f.dbl("amount"), f.str("comment")) }
        }
        BackEnd.route("POST", "api/positions/close-by-hedge") { req ->
            write(req, req.array()) { s, f -> closeByHedge(s, f.long("ticketId"), f.long("hedgeTicketId"), f.dbl("amount")) }
        }
        BackEnd.route("POST", "api/entry-orders") { req ->
            val f = req.obj()
            Broker.withAccount(req, f.str("userId")) { a ->
                results(listOf(newEntry(a.id(), f.int("symbolId"), f.int("limitType"), f.dbl("price"), f.dbl("amount"),
                    f.optDbl("sl"), f.optDbl("tp"), f.str("comment"), f.str("expiry"))))
            }
        }
        BackEnd.route("PUT", "api/entry-orders/{orderId}") { req ->
            write(req, JsonArray().apply { add(req.obj().apply { addProperty("orderId", req.params[0].toLong()) }) }) { s, f ->
                updateOrder(s, f.long("orderId"), f.dbl("price"), f.dbl("amount"), f.optDbl("sl"), f.optDbl("tp"), f.str("expiry"), 48)
            }
        }
        BackEnd.route("POST", "api/entry-orders/cancel") { req -> write(req, req.array()) { s, e -> cancelOrder(s, e.asLong) } }
        BackEnd.route("POST", "api/sltp-orders") { req ->
            write(req, req.array()) { s, f -> newSltp(s, f.long("ticketId"), f.optDbl("sl"), f.optDbl("tp"), f.str("expiry")) }
        }
        BackEnd.route("PUT", "api/sltp-orders") { req ->
            write(req, JsonArray().apply { add(req.obj()) }) { s, f ->
                updateOrder(s, f.long("ticketId"), 0.0, f.dbl("amount"), f.optDbl("price"), f.optDbl("tp"), f.str("expiry"), 51)
            }
        }
        BackEnd.route("POST", "api/sltp-orders/cancel") { req -> write(req, req.array()) { s, e -> cancelOrder(s, e.asLong) } }
        BackEnd.route("POST", "api/positions/transfer") { req ->
            write(req, req.array()) { s, f -> transferPosition(s, f.long("ticketId"), f.str("receiverId"), f.dbl("amount"), f.str("password")) }
        }
        BackEnd.route("POST", "api/transfer-money") { req -> transferMoney(req, req.obj()) }
    }

    /** Runs [op] for each item of a write request made by the session's login; one result per item. */
    private fun write(req: Request, items: JsonArray, op: (State.Session, com.google.gson.JsonElement) -> Pair<Long, String>): Reply =
        Broker.withSession(req) { s -> results(items.map { item -> op(s, item) }) }

    private fun results(list: List<Pair<Long, String>>): Reply = ok(JsonArray().apply {
        list.forEach { (id, msg) -> add(JsonObject().apply { addProperty("id", id); addProperty("message", msg) }) }
    })

    fun symbol(id: Int): JsonObject? = State.symbols[id]
    fun policy(symbolId: Int): JsonObject? =
        State.currencyPolicies.map { it.asJsonObject }.firstOrNull { it["currencyId"].asInt == symbolId }

    /** Where the position of [ticket] is, among the accounts of the session's login. */
    private fun findPosition(s: State.Session, ticket: Long): Pair<String, JsonObject>? =
        State.accountsOf(s.username).map { it.id() }.firstNotNullOfOrNull { acc ->
            positionsOf(acc).firstOrNull { it.long("ticketID") == ticket }?.let { acc to it }
        }

    private fun findOrder(s: State.Session, orderId: Long): Pair<String, JsonObject>? =
        State.accountsOf(s.username).map { it.id() }.firstNotNullOfOrNull { acc ->
            ordersOf(acc).firstOrNull { it.long("orderId") == orderId }?.let { acc to it }
        }

    fun openPosition(account: JsonObject, symbolId: Int, posType: Int, amount: Double, comment: String,
                     price: Double? = null): Pair<Long, String> {
        val sym = symbol(symbolId) ?: return 0L to "Symbol not found"
        val p = policy(symbolId) ?: return 0L to "No currency policy for this symbol"
        if (amount < p.dbl("minimumAmountPerDeal") || amount > p.dbl("maximumAmountPerDeal"))
            return 0L to "Amount out of range"
        val at = price ?: if (posType == 1) sym.dbl("ask") else sym.dbl("bid")
        val margin = amount * p.dbl("requiredMargin")
        if (margin > standing(account).dbl("freeMargin")) return 0L to "Not enough free margin"
        val ticket = newId()
        val pos = JsonObject().apply {
            addProperty("ticketID", ticket); addProperty("posType", posType); addProperty("posAmount", amount)
            addProperty("posClosedAmount", 0.0); addProperty("posPrice", at); addProperty("posDate", Feed.now())
            addProperty("posComment", comment); addProperty("posCurrencyId", symbolId); addProperty("commission", 0.0)
        }
        positionsOf(account.id()).add(pos)
        record(account.id(), 1, if (posType == 1) "Buy" else "Sell", symbolId, ticket, amount, at, comment)
        publish(account.id(), 35, "ticketId", ticket)
        return ticket to ""
    }

    /** Closes [amount] of a position (all of what is open when the amount is 0 or more than that). */
    fun closePosition(s: State.Session?, ticket: Long, amount: Double, comment: String, found: Pair<String, JsonObject>? = null,
                      token: Int = 38): Pair<Long, String> {
        val (acc, pos) = found ?: s?.let { findPosition(it, ticket) } ?: return ticket to "Position not found"
        val open = openAmount(pos)
        val closing = if (amount <= 0 || amount > open) open else amount
        val price = closePrice(pos)
        val profit = profit(pos, closing, price)
        val account = State.accounts[acc]!!
        account.addProperty("balance", account.dbl("balance") + profit)
        pos.addProperty("posClosedAmount", pos.dbl("posClosedAmount") + closing)
        if (openAmount(pos) <= 1e-9) {
            positionsOf(acc).remove(pos)
            ordersOf(acc).removeIf { it.long("posTicketID") == ticket }
        }
        record(acc, 2, if (pos.int("posType") == 1) "Buy" else "Sell", pos.int("posCurrencyId"), ticket, closing,
            pos.dbl("posPrice"), comment, price, profit)
        publish(acc, token, "openTicketId", ticket, JsonObject().apply {
            addProperty("closePrice", price); addProperty("closeAmount", closing)
        })
        return ticket to ""
    }

    private fun closeByHedge(s: State.Session, ticket: Long, hedge: Long, amount: Double): Pair<Long, String> {
        val first = findPosition(s, ticket) ?: return ticket to "Position not found"
        val second = findPosition(s, hedge) ?: return hedge to "Position not found"
        if (first.first != second.first || first.second.int("posCurrencyId") != second.second.int("posCurrencyId") ||
            first.second.int("posType") == second.second.int("posType"))
            return ticket to "Positions cannot be hedged"
        val closing = minOf(if (amount > 0) amount else Double.MAX_VALUE, openAmount(first.second), openAmount(second.second))
        // both legs close at the hedge position's open price: the hedge locked the price in
        val price = second.second.dbl("posPrice")
        for ((pos, at) in listOf(first.second to price, second.second to price)) {
            val profit = profit(pos, closing, at)
            val account = State.accounts[first.first]!!
            account.addProperty("balance", account.dbl("balance") + profit)
            pos.addProperty("posClosedAmount", pos.dbl("posClosedAmount") + closing)
            record(first.first, 2, if (pos.int("posType") == 1) "Buy" else "Sell", pos.int("posCurrencyId"),
                pos.long("ticketID"), closing, pos.dbl("posPrice"), "Close by hedge", at, profit)
        }
        positionsOf(first.first).removeIf { openAmount(it) <= 1e-9 }
        publish(first.first, 43, "openTicketId1", ticket, JsonObject().apply { addProperty("openTicketId2", hedge) })
        return ticket to ""
    }

    private fun newEntry(acc: String, symbolId: Int, type: Int, price: Double, amount: Double, sl: Double?, tp: Double?,
                         comment: String, expiry: String): Pair<Long, String> {
        val sym = symbol(symbolId) ?: return 0L to "Symbol not found"
        val p = policy(symbolId) ?: return 0L to "No currency policy for this symbol"
        if (amount < p.dbl("minimumAmountPerDeal") || amount > p.dbl("maximumAmountPerDeal"))
            return 0L to "Amount out of range"
        if (type !in 1..4) return 0L to "Unknown order type"
        val order = JsonObject().apply {
            addProperty("orderId", newId()); addProperty("orderType", type); addProperty("orderAmount", amount)
            addProperty("orderPrice", price); addProperty("orderSLPrice", sl ?: 0.0); addProperty("orderTPPrice", tp ?: 0.0)
            addProperty("orderComment", comment); addProperty("orderDate", Feed.now()); addProperty("expiryDate", expiry)
            addProperty("posCurrencyId", symbolId); addProperty("posTicketID", 0)
        }
        ordersOf(acc).add(order)
        record(acc, 4, LIMIT_TYPES[type - 1], sym.int("id"), order.long("orderId"), amount, price, comment)
        publish(acc, 47, "orderID", order.long("orderId"))
        return order.long("orderId") to ""
    }

    private fun newSltp(s: State.Session, ticket: Long, sl: Double?, tp: Double?, expiry: String): Pair<Long, String> {
        val (acc, pos) = findPosition(s, ticket) ?: return ticket to "Position not found"
        if ((sl ?: 0.0) == 0.0 && (tp ?: 0.0) == 0.0) return ticket to "SL or TP is required"
        val order = JsonObject().apply {
            addProperty("orderId", newId()); addProperty("orderType", 5); addProperty("orderAmount", openAmount(pos))
            addProperty("orderPrice", 0.0); addProperty("orderSLPrice", sl ?: 0.0); addProperty("orderTPPrice", tp ?: 0.0)
            addProperty("orderComment", ""); addProperty("orderDate", Feed.now()); addProperty("expiryDate", expiry)
            addProperty("posCurrencyId", pos.int("posCurrencyId")); addProperty("posTicketID", ticket)
        }
        ordersOf(acc).add(order)
        record(acc, 5, "SL/TP", pos.int("posCurrencyId"), order.long("orderId"), openAmount(pos), 0.0, "", sl = sl, tp = tp)
        publish(acc, 50, "orderID", order.long("orderId"))
        return order.long("orderId") to ""
    }

    private fun updateOrder(s: State.Session, orderId: Long, price: Double, amount: Double, sl: Double?, tp: Double?,
                            expiry: String, token: Int): Pair<Long, String> {
        val (acc, order) = findOrder(s, orderId) ?: return orderId to "Order not found"
        if (order.int("orderType") != 5) order.addProperty("orderPrice", price)
        if (amount > 0) order.addProperty("orderAmount", amount)
        order.addProperty("orderSLPrice", sl ?: 0.0)
        order.addProperty("orderTPPrice", tp ?: 0.0)
        order.addProperty("expiryDate", expiry)
        publish(acc, token, "orderID", orderId)
        return orderId to ""
    }

    private fun cancelOrder(s: State.Session, orderId: Long): Pair<Long, String> {
        val (acc, order) = findOrder(s, orderId) ?: return orderId to "Order not found"
        ordersOf(acc).remove(order)
        historyOf(acc).filter { it.long("openPositionId") == orderId && it.int("historyType") in 4..5 }
            .forEach { it.addProperty("deleted", true) }
        publish(acc, 49, "orderID", orderId)
        return orderId to ""
    }

    private fun transferPosition(s: State.Session, ticket: Long, receiver: String, amount: Double, password: String): Pair<Long, String> {
        val (acc, pos) = findPosition(s, ticket) ?: return ticket to "Position not found"
        val sender = State.accounts[acc]!!
        if (sender.str("secondPassword") != password) return ticket to "second password is invalid"
        val target = State.accountsOf(s.username).firstOrNull { it.id() == receiver } ?: return ticket to "Account not found"
        val moving = if (amount <= 0 || amount > openAmount(pos)) openAmount(pos) else amount
        val copy = pos.deepCopy().apply {
            addProperty("ticketID", newId()); addProperty("posAmount", moving); addProperty("posClosedAmount", 0.0)
            addProperty("posComment", "Transfer Position")
        }
        pos.addProperty("posAmount", pos.dbl("posAmount") - moving)
        if (openAmount(pos) <= 1e-9) positionsOf(acc).remove(pos)
        positionsOf(target.id()).add(copy)
        publish(acc, 36, "ticketId", ticket)
        publish(target.id(), 36, "ticketId", copy.long("ticketID"))
        return ticket to "Position transfer done successfully"
    }

    private fun transferMoney(req: Request, f: JsonObject): Reply = Broker.withAccount(req, f.str("senderId")) { sender ->
        val target = State.accountsOf(State.session(req)!!.username).firstOrNull { it.id() == f.str("receiverId") }
        val amount = f.dbl("amount")
        val field = if (f.int("type") == 2) "credit" else "balance"
        when {
            sender.str("secondPassword") != f.str("password") -> error(400, "second password is invalid")
            target == null || target.id() == sender.id() -> error(400, "Receiver account not found")
            amount <= 0 || amount > sender.dbl(field) -> error(400, "Amount not valid")
            else -> {
                sender.addProperty(field, sender.dbl(field) - amount)
                target.addProperty(field, target.dbl(field) + amount)
                val type = if (field == "credit") "CreditOut" else "Withdrawal"
                record(sender.id(), 3, type, 1, 0, amount, 0.0, f.str("comment"))
                record(target.id(), 3, if (field == "credit") "CreditIn" else "Deposit", 1, 0, amount, 0.0, f.str("comment"))
                publish(sender.id(), 36, "ticketId", 0)
                publish(target.id(), 36, "ticketId", 0)
                results(listOf(0L to "Transfer of $amount done successfully"))
            }
        }
    }

    /** After every price move: pending orders whose price is crossed fill, SL/TP orders close their position. */
    fun onPrices() {
        for ((acc, list) in orders) {
            val account = State.accounts[acc] ?: continue
            for (order in list.toList()) {
                val sym = symbol(order.int("posCurrencyId")) ?: continue
                val bid = sym.dbl("bid"); val ask = sym.dbl("ask"); val price = order.dbl("orderPrice")
                when (order.int("orderType")) {
                    1, 2, 3, 4 -> {
                        val type = order.int("orderType")
                        val hit = when (type) { 1 -> ask <= price; 2 -> ask >= price; 3 -> bid >= price; else -> bid <= price }
                        if (!hit) continue
                        list.remove(order)
                        val posType = if (type <= 2) 1 else 2
                        val (ticket, msg) = openPosition(account, order.int("posCurrencyId"), posType, order.dbl("orderAmount"),
                            order.str("orderComment"), if (posType == 1) ask else bid)
                        if (msg.isEmpty() && (order.dbl("orderSLPrice") != 0.0 || order.dbl("orderTPPrice") != 0.0)) {
                            val pos = positionsOf(acc).first { it.long("ticketID") == ticket }
                            list.add(JsonObject().apply {
                                addProperty("orderId", newId()); addProperty("orderType", 5); addProperty("orderAmount", openAmount(pos))
                                addProperty("orderPrice", 0.0); addProperty("orderSLPrice", order.dbl("orderSLPrice"))
                                addProperty("orderTPPrice", order.dbl("orderTPPrice")); addProperty("orderComment", "")
                                addProperty("orderDate", Feed.now()); addProperty("expiryDate", order.str("expiryDate"))
                                addProperty("posCurrencyId", pos.int("posCurrencyId")); addProperty("posTicketID", ticket)
                            })
                        }
                        publish(acc, 52, "orderID", order.long("orderId"))
                    }
                    5 -> {
                        val pos = positionsOf(acc).firstOrNull { it.long("ticketID") == order.long("posTicketID") } ?: continue
                        val sl = order.dbl("orderSLPrice"); val tp = order.dbl("orderTPPrice")
                        val now = closePrice(pos)
                        val buy = pos.int("posType") == 1
                        val hit = (sl != 0.0 && (if (buy) now <= sl else now >= sl)) || (tp != 0.0 && (if (buy) now >= tp else now <= tp))
                        if (hit) closePosition(null, pos.long("ticketID"), 0.0, "SL/TP", acc to pos, 42)
                    }
                }
            }
        }
    }

    fun openAmount(pos: JsonObject) = pos.dbl("posAmount") - pos.dbl("posClosedAmount")
    fun closePrice(pos: JsonObject): Double = symbol(pos.int("posCurrencyId"))!!.let { if (pos.int("posType") == 1) it.dbl("bid") else it.dbl("ask") }

    /** Profit in the account currency of closing [amount] of [pos] at [price]. */
    fun profit(pos: JsonObject, amount: Double, price: Double): Double {
        val sym = symbol(pos.int("posCurrencyId"))!!
        val diff = (price - pos.dbl("posPrice")) * (if (pos.int("posType") == 1) 1 else -1)
        val value = diff * amount * sym.dbl("contractSize")
        // a quote in another currency than the account's (USDJPY) is converted at the closing price
        return if (sym["directCalculation"]?.asBoolean != false) value else value / price
    }

    private fun priced(pos: JsonObject): JsonObject = pos.deepCopy().apply {
        val now = closePrice(pos)
        addProperty("currentPrice", now)
        addProperty("pl", profit(pos, openAmount(pos), now))
    }

    /** The account's financial standing from its balance, credit and open positions at the current quotes. */
    fun standing(account: JsonObject): JsonObject {
        val open = positionsOf(account.id())
        val pl = open.sumOf { profit(it, openAmount(it), closePrice(it)) }
        val used = open.sumOf { openAmount(it) * (policy(it.int("posCurrencyId"))?.dbl("requiredMargin") ?: 0.0) }
        val equity = account.dbl("balance") + account.dbl("credit") + pl
        return JsonObject().apply {
            addProperty("accountId", account["id"].asLong)
            addProperty("balance", account.dbl("balance"))
            addProperty("credit", account.dbl("credit"))
            addProperty("margin", used)
            addProperty("usedMargin", used)
            addProperty("freeMargin", equity - used)
            addProperty("equity", equity)
            addProperty("marginLevel", if (used > 0) equity / used * 100 else 0.0)
            addProperty("totalPL", pl)
            addProperty("totalValues", open.sumOf { openAmount(it) * symbol(it.int("posCurrencyId"))!!.dbl("contractSize") * closePrice(it) })
            addProperty("assetsValue", 0.0)
            addProperty("clientGenericPolicyId", account.int("clientGenericPolicyId"))
        }
    }

    fun record(acc: String, historyType: Int, type: String, symbolId: Int, openId: Long, amount: Double, openPrice: Double,
               comment: String, closePrice: Double = 0.0, profit: Double = 0.0, sl: Double? = null, tp: Double? = null) {
        val now = Feed.now() + ".000"
        historyOf(acc).add(JsonObject().apply {
            addProperty("id", newId()); addProperty("openPositionId", openId); addProperty("historyType", historyType)
            addProperty("type", type); addProperty("currencyId", symbolId); addProperty("dateTime", now); addProperty("openDate", now)
            addProperty("comment", comment); addProperty("amount", amount); addProperty("closeAmount", if (historyType == 2) amount else 0.0)
            addProperty("closeProfit", profit); addProperty("openPrice", openPrice); addProperty("closePrice", closePrice)
            addProperty("orderSLPrice", sl ?: 0.0); addProperty("orderTPPrice", tp ?: 0.0); addProperty("commission", 0.0)
            addProperty("openPositionCommission", 0.0); addProperty("userCurrencyBidPrice", 1.0); addProperty("deleted", false)
        })
    }

    /** Publishes an account event on messageQueue in the shape RedisReflection reads. */
    fun publish(acc: String, token: Int, key: String, value: Long, extra: JsonObject = JsonObject()) {
        val data = extra.deepCopy().apply { addProperty(key, value.toString()) }
        Feed.publish("messageQueue", JsonObject().apply {
            addProperty("FUNCTION_TOKEN", token.toString()); addProperty("AFFECTED_ID", acc); add("data", data)
        }.toString())
    }

    private val LIMIT_TYPES = listOf("Buy Limit", "Buy Stop", "Sell Limit", "Sell Stop")
}

fun JsonObject.id(): String = this["id"].asString
fun JsonObject.str(k: String): String = this[k]?.takeIf { !it.isJsonNull }?.asString ?: ""
fun JsonObject.dbl(k: String): Double = this[k]?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
fun JsonObject.optDbl(k: String): Double? = this[k]?.takeIf { !it.isJsonNull }?.asDouble
fun JsonObject.int(k: String): Int = this[k]?.takeIf { !it.isJsonNull }?.asInt ?: 0
fun JsonObject.long(k: String): Long = this[k]?.takeIf { !it.isJsonNull }?.asLong ?: 0L
fun com.google.gson.JsonElement.str(k: String) = asJsonObject.str(k)
fun com.google.gson.JsonElement.dbl(k: String) = asJsonObject.dbl(k)
fun com.google.gson.JsonElement.optDbl(k: String) = asJsonObject.optDbl(k)
fun com.google.gson.JsonElement.long(k: String) = asJsonObject.long(k)
