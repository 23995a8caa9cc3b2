/*
 * Request screen mode; actionfrom turns an ordinal back, falling back to NEW_REQUEST when out of
 * range.
 */
package com.lanredor.starbull.data.global

/**
 * Passed between screens by ordinal.
 */
enum class RequestActionType {
    NEW_REQUEST,
    UPDATE_REQUEST;

    companion object {
        fun actionfrom(ordinal: Int): RequestActionType = values().getOrElse(ordinal) { NEW_REQUEST }
    }
}
