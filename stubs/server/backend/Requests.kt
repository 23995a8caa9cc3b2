// Part of the back-end stand-in: withdrawal (cash) requests and credit loan requests per account, and money movements.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object Requests {
    val cash = LinkedHashMap<String, MutableList<JsonObject>>()    // by account id
    val loans = LinkedHashMap<String, MutableList<JsonObject>>()
    private var nextId = 8000L

    /** One kind of request: where it is kept, its list path and its tokens (new, updated, deleted). */
    private class Kind(val path: String, val store: LinkedHashMap<String, MutableList<JsonObject>>,
                       val created: Int, val updated: Int, val deleted: Int, val check: (JsonObject, Double) -> String)

    fun register() {
        cash.clear(); loans.clear(); nextId = 8000L
        kind(Kind("api/cash-requests", cash, 94, 95, 96) { account, amount ->
            if (amount > account.dbl("balance")) "Not enough balance" else ""
        })
        kind(Kind("api/credit-loans", loans, 98, 99, 100) { account, amount ->
            if (amount > loanLimit(account)) "Credit loan amount not valid." else ""
        })
    }

    private fun of(store: LinkedHashMap<String, MutableList<JsonObject>>, acc: String) = store.getOrPut(acc) { ArrayList() }

    private fun kind(k: Kind) {
        BackEnd.route("GET", k.path + "/{userId}") { req ->
            Broker.withAccount(req, req.params[0]) { a -> ok(JsonArray().apply { of(k.store, a.id()).forEach { add(it) } }) }
        }
        BackEnd.route("POST", k.path) { req ->
            Alerts.each(req, req.array()) { s, e ->
                val f = e.asJsonObject
                val account = State.accountsOf(s.username).firstOrNull { it.id() == f.str("userId") }
                val amount = f.dbl("amount")
                val refused = when {
                    account == null -> "Account not found"
                    amount <= 0 -> "Amount not valid"
                    else -> k.check(account, amount)
                }
                if (refused.isNotEmpty()) return@each 0L to refused
                val item = JsonObject().apply {
                    addProperty("requestId", ++nextId); addProperty("requestDate", Feed.now()); addProperty("title", f.str("title"))
                    addProperty("comment", f.str("comment")); addProperty("status", 1); addProperty("amount", amount)
                    addProperty("userId", f.int("userId"))
                }
                of(k.store, account!!.id()).add(item)
                Trading.publish(account.id(), k.created, "requestId", nextId)
                nextId to ""
            }
        }
        BackEnd.route("PUT", k.path) { req ->
            Alerts.each(req, JsonArray().apply { add(req.obj()) }) { s, e ->
                val f = e.asJsonObject
                val id = f.long("requestId")
                val (acc, item) = find(s, k, id) ?: return@each id to "Request not found"
                val refused = when {
                    item.int("status") != 1 -> "Only pending requests can be changed"
                    f.dbl("amount") <= 0 -> "Amount not valid"
                    else -> k.check(State.accounts[acc]!!, f.dbl("amount"))
                }
                if (refused.isNotEmpty()) return@each id to refused
                item.addProperty("amount", f.dbl("amount")); item.addProperty("title", f.str("title"))
                item.addProperty("comment", f.str("comment"))
                Trading.publish(acc, k.updated, "requestId", id)
                id to ""
            }
        }
        BackEnd.route("POST", k.path + "/delete") { req ->
            Alerts.each(req, req.array()) { s, e ->
                val id = e.asLong
                val (acc, item) = find(s, k, id) ?: return@each id to "Request not found"
                if (item.int("status") != 1) return@each id to "Only pending requests can be deleted"
                of(k.store, acc).remove(item)
                Trading.publish(acc, k.deleted, "requestId", id)
                id to ""
            }
        }
    }

    private fun find(s: State.Session, k: Kind, id: Long): Pair<String, JsonObject>? =
        State.accountsOf(s.username).map { it.id() }.firstNotNullOfOrNull { acc ->
            of(k.store, acc).firstOrNull { it.long("requestId") == id }?.let { acc to it }
        }

    /** As the app works it out: creditLoanPercentage % of the open positions' value (sells negative), less the credit held. */
    fun loanLimit(account: JsonObject): Double {
        val value = Trading.positionsOf(account.id()).sumOf {
            val v = Trading.openAmount(it) * Trading.symbol(it.int("posCurrencyId"))!!.dbl("contractSize") * Trading.closePrice(it)
            if (it.int("posType") == 2) -v else v
        }
        return maxOf(0.0, value * account.dbl("creditLoanPercentage") / 100 - account.dbl("credit"))
    }

    /** The back office's answer to a pending request: status 2 approved (the money moves) or 3 rejected. */
    fun decide(requestId: Long, approve: Boolean) {
        for ((store, token, type) in listOf(Triple(cash, 95, 2), Triple(loans, 99, 3))) {
            for ((acc, list) in store) {
                val item = list.firstOrNull { it.long("requestId") == requestId && it.int("status") == 1 } ?: continue
                item.addProperty("status", if (approve) 2 else 3)
                if (approve) Money.deposit(acc, item.dbl("amount"), type)
                Trading.publish(acc, token, "requestId", requestId)
                return
            }
        }
    }
}

object Money {
    private val NAMES = mapOf(1 to "Deposit", 2 to "Withdrawal", 3 to "Credit", 4 to "CreditOut", 5 to "Adjustment")

    /**
     * Moves money on an account as the app's reflection reads it: type 1 and 5 add to the balance, 2 takes from it,
     * 3 adds credit, 4 takes credit. Recorded in the history and published as token 11 on clients_reflection.
     */
    fun deposit(accountId: String, amount: Double, type: Int) {
        synchronized(State) {
            val account = State.accounts[accountId] ?: return
            val field = if (type == 3 || type == 4) "credit" else "balance"
            val sign = if (type == 2 || type == 4) -1 else 1
            account.addProperty(field, account.dbl(field) + sign * amount)
            Trading.record(accountId, 3, NAMES[type] ?: "Adjustment", 1, 0, amount, 0.0, "")
        }
        Feed.publish("clients_reflection", JsonObject().apply {
            addProperty("FUNCTION_TOKEN", "11"); addProperty("AFFECTED_ID", accountId)
            add("data", JsonObject().apply { addProperty("trxAmount", amount.toString()); addProperty("", type.toString()) })
        }.toString())
        // the GetFS push: the app redraws its account summary (from what the reflection changed) on this message
        Feed.publish("messageQueue", JsonObject().apply {
            addProperty("ERROR_MESSAGE", "Successful Communication"); addProperty("FUNCTION", "GetFS")
        }.toString())
    }
}
