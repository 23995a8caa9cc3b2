// Stand-in for DragDropSwipeRecyclerView (com.ernestoyaquello.dragdropswiperecyclerview): only the members this app calls.
package com.ernestoyaquello.dragdropswiperecyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener

/**
 * A RecyclerView whose DragDropSwipeAdapter items can be dragged to a new place (started from
 * each item's drag view) and swiped away, in the directions of its orientation that are not
 * disabled.
 */
open class DragDropSwipeRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    enum class ListOrientation(internal val dragFlags: Int, internal val swipeFlags: Int) {
        VERTICAL_LIST_WITH_VERTICAL_DRAGGING(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        );

        enum class DirectionFlag(internal val flag: Int) {
            LEFT(ItemTouchHelper.LEFT),
            RIGHT(ItemTouchHelper.RIGHT)
        }
    }

    var orientation: ListOrientation = ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING

    private var disabledSwipeFlags = 0
    private var dragListener: OnItemDragListener<Any?>? = null
    private var dividerDecoration: ItemDecoration? = null

    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        private var dragStartPosition = RecyclerView.NO_POSITION

        private val dragDropSwipeAdapter: DragDropSwipeAdapter<*, *>?
            get() = adapter as? DragDropSwipeAdapter<*, *>

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int =
            makeMovementFlags(orientation.dragFlags, orientation.swipeFlags and disabledSwipeFlags.inv())

        // Drags start only from an item's drag view.
        override fun isLongPressDragEnabled(): Boolean = false

        override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                dragStartPosition = viewHolder.bindingAdapterPosition
            }
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {
            val adapter = dragDropSwipeAdapter ?: return false
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
            adapter.moveItem(from, to)
            dragListener?.onItemDragged(from, to, adapter.itemAt(to))
            return true
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            val start = dragStartPosition
            dragStartPosition = RecyclerView.NO_POSITION
            val end = viewHolder.bindingAdapterPosition
            val adapter = dragDropSwipeAdapter
            if (start != RecyclerView.NO_POSITION && end != RecyclerView.NO_POSITION && adapter != null) {
                dragListener?.onItemDropped(start, end, adapter.itemAt(end))
            }
        }

        override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
            val position = viewHolder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) dragDropSwipeAdapter?.removeItem(position)
        }
    })

    init {
        itemTouchHelper.attachToRecyclerView(this)
    }

    fun disableSwipeDirection(direction: ListOrientation.DirectionFlag) {
        disabledSwipeFlags = disabledSwipeFlags or direction.flag
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> setDragListener(listener: OnItemDragListener<T>?) {
        dragListener = listener as OnItemDragListener<Any?>?
    }

    /** Draws the drawable between the items. */
    fun setDividerDrawableId(drawableId: Int) {
        dividerDecoration?.let { removeItemDecoration(it) }
        val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(context, drawableId)?.let { decoration.setDrawable(it) }
        addItemDecoration(decoration)
        dividerDecoration = decoration
    }

    internal fun startDrag(viewHolder: ViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }
}
