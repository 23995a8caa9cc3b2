package com.lanredor.starbull.data.global

/**
 * The ordinal is the alert list's view type and the "AlertType" extra.
 */
enum class AlertType {
    TYPE_PRICE,
    TYPE_FREQ,
    TYPE_EMPTY;

    companion object {
        fun typeFrom(ordinal: Int): AlertType = values().getOrElse(ordinal) { TYPE_PRICE }
    }
}
