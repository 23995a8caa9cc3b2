package com.lanredor.starbull.data.global

/**
 * Row kinds of the deals list; the ordinal is the view type.
 */
enum class DealsItemType {
    TYPE_ITEM,
    TYPE_POSITION_HEADER,
    TYPE_ORDER_HEADER,
    TYPE_EMPTY_ITEM
}
