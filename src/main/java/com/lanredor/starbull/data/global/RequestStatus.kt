package com.lanredor.starbull.data.global

/**
 * Status of a cash or loan request as the server sends it.
 */
enum class RequestStatus(val value: Int, val type: String) {
    PENDING(1, "Pending"),
    APPROVED(2, "Approved"),
    REJECTED(3, "Rejected");

    companion object {
        fun typeFrom(value: Int): RequestStatus = values().firstOrNull { it.value == value } ?: PENDING
    }
}
