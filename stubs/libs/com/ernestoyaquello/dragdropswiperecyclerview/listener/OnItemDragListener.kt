// Stand-in for DragDropSwipeRecyclerView (com.ernestoyaquello.dragdropswiperecyclerview): only the members this app calls.
package com.ernestoyaquello.dragdropswiperecyclerview.listener

/**
 * Told about a drag: onItemDragged at each step the item moves, onItemDropped when it is let go,
 * with the position it started from and the one it ended at.
 */
interface OnItemDragListener<T> {
    fun onItemDragged(previousPosition: Int, newPosition: Int, item: T)

    fun onItemDropped(initialPosition: Int, finalPosition: Int, item: T)
}
