package com.lanredor.starbull.data.model

import com.lanredor.starbull.data.global.AlertType

/**
 * A price alert (symbolType 1 bid / 2 ask, alertConditionType 1 above / 2 below price) or a
 * frequency alert (symbolType 0, every frequency minutes) on symbol currencyId. type marks list
 * placeholders; for alerts from the server AlertRepository sets itemType and currency.
 */
class Alert(@Transient private val type: AlertType = AlertType.TYPE_PRICE) {
    var id: Long = 0
    var currencyId: Int = 0
    var symbolType: Int = 0
    var alertConditionType: Int = 0
    var price: Double = 0.0
    var frequency: Int = 0
    var enable: Boolean = true
    var hitDate: String? = null
    var comment: String = ""

    @Transient
    var currency: Symbol = Symbol()

    @Transient
    var itemType: AlertType = type

    @Transient
    var isChecked: Boolean = false
}
