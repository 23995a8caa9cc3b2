/*
 * Pairs each alert condition code with the comparison sign shown for it; unknown codes become
 * MORE_THAN.
 */
package com.lanredor.starbull.data.global

enum class AlertConditionType(val value: Int, val type: String) {
    MORE_THAN(1, ">"),
    LESS_THAN(2, "<");

    companion object {
        fun conditionTypeFrom(value: Int): AlertConditionType =
            values().firstOrNull { it.value == value } ?: MORE_THAN
    }
}
