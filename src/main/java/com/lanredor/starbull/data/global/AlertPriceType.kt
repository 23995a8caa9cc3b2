package com.lanredor.starbull.data.global

/**
 * Alert.symbolType of a price alert: the side whose price is watched.
 */
enum class AlertPriceType(val value: Int, val type: String) {
    BID(1, "Bid"),
    ASK(2, "Ask");

    companion object {
        fun priceTypeFrom(value: Int): AlertPriceType = values().firstOrNull { it.value == value } ?: BID
    }
}
