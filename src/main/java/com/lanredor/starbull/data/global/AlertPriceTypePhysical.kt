package com.lanredor.starbull.data.global

/**
 * The same codes as AlertPriceType, named as physical users see them.
 */
enum class AlertPriceTypePhysical(val value: Int, val type: String) {
    SELL(1, "Sell"),
    BUY(2, "Buy");

    companion object {
        fun priceTypeFrom(value: Int): AlertPriceTypePhysical = values().firstOrNull { it.value == value } ?: SELL
    }
}
