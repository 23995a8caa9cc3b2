/*
 * Enum with a single constant, FETCHED_NOTHING, at ordinal 0; it carries no value field.
 */
package com.lanredor.starbull.data.global

enum class DealStatus {
    FETCHED_NOTHING
}
