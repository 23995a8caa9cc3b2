package com.lanredor.starbull.data.global

/**
 * Direction of the last price move; value is what the Realm cache stores.
 */
enum class ChangeStatus(val value: Int) {
    NO_CHANGE(0),
    UP(1),
    DOWN(2)
}
