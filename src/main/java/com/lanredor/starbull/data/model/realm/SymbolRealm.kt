/*
 * Defines the persisted record for a trading symbol, keyed by integer id, holding its settings and
 * latest quote values; price fields start at the DEFAULT_VAL sentinel rather than zero.
 */
package com.lanredor.starbull.data.model.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class SymbolRealm : RealmObject() {

    companion object {
        /**
         * Sentinel -99.0 assigned by init to open, close, high, low, both spread prices and
         * lastPrice.
         */
        const val DEFAULT_VAL: Double = -99.0
        const val NO_CHANGE: Int = 0
    }

    @PrimaryKey
    var id: Int = 0

    @Required
    var name: String = ""

    var pipLocation: Int = 0

    var decimalDigits: Int = 0

    var refDirectCalculation: Boolean = false

    var refSymbolID: Int = 0

    var parentId: Int = 0

    var currencyTypeId: Int = 0

    var contractSize: Double = 0.0

    var amountUnitId: Int = 0

    var description: String = ""

    var spreadFromBid: Boolean = false

    var expiryDate: String = ""

    var directCalculation: Boolean = false

    var spread: String = ""

    var timeString: String = ""

    var low: Double = 0.0

    var high: Double = 0.0

    var bidWithSpread: Double = 0.0

    var askWithSpread: Double = 0.0

    var bidStatus: Int = 0

    var askStatus: Int = 0

    var open: Double = 0.0

    var close: Double = 0.0

    var lastPrice: Double = 0.0

    /**
     * Runs after the property initializers, so the price fields end up at DEFAULT_VAL and not 0.0;
     * id, statuses and the other numeric fields keep zero.
     */
    init {
        name = ""
        open = DEFAULT_VAL
        close = DEFAULT_VAL
        bidWithSpread = DEFAULT_VAL
        askWithSpread = DEFAULT_VAL
        high = DEFAULT_VAL
        low = DEFAULT_VAL
        timeString = ""
        spread = ""
        description = ""
        expiryDate = ""
        lastPrice = DEFAULT_VAL
    }
}
