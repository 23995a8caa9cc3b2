/*
 * Tells creating an alert from editing one; an out-of-range ordinal falls back to NEW_ALERT.
 */
package com.lanredor.starbull.data.global

/**
 * Passed between screens by ordinal.
 */
enum class AlertActionType {
    NEW_ALERT,
    UPDATE_ALERT;

    companion object {
        fun alertActionfrom(ordinal: Int): AlertActionType = values().getOrElse(ordinal) { NEW_ALERT }
    }
}
