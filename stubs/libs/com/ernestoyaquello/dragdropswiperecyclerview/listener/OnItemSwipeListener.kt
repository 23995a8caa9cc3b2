// Stand-in for DragDropSwipeRecyclerView (com.ernestoyaquello.dragdropswiperecyclerview): only the members this app calls.
package com.ernestoyaquello.dragdropswiperecyclerview.listener

/**
 * Told about an item swiped out of a vertical list.
 */
interface OnItemSwipeListener<T> {
    enum class SwipeDirection {
        RIGHT_TO_LEFT,
        LEFT_TO_RIGHT
    }

    fun onItemSwiped(position: Int, direction: SwipeDirection, item: T): Boolean
}
