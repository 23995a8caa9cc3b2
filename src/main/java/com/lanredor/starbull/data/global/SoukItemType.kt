/*
 * E-souk list row kinds, from header through catalogue, cart and summary to empty.
 */
package com.lanredor.starbull.data.global

enum class SoukItemType {
    TYPE_HEADER,
    TYPE_CATALOGUE,
    TYPE_CART,
    TYPE_SUMMARY,
    TYPE_EMPTY_ITEM
}
