/*
 * Request list row kinds: a real item or the empty placeholder row.
 */
package com.lanredor.starbull.data.global

enum class RequestType {
    TYPE_ITEM,
    TYPE_EMPTY
}
