/*
 * Maps integer codes to trade operation kinds; from() turns an unknown code into NEW_TRADE.
 */
package com.lanredor.starbull.data.global

enum class ActionType(val value: Int) {
    NEW_TRADE(0),
    CLOSE_POSITION(1),
    MANAGE_POSITION(2),
    CLOSE_BY_HEDGE(3),
    UPDATE_ENTRY(4),
    UPDATE_SLTP(5);

    companion object {
        fun from(value: Int): ActionType = values().firstOrNull { it.value == value } ?: NEW_TRADE
    }
}
