// Stand-in for DragDropSwipeRecyclerView (com.ernestoyaquello.dragdropswiperecyclerview): only the members this app calls.
package com.ernestoyaquello.dragdropswiperecyclerview

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.util.DragDropSwipeDiffCallback

/**
 * Adapter over its own copy of a list of items, for a DragDropSwipeRecyclerView. Subclasses bind
 * an item to a holder and name the view that starts a drag when touched; dragging and swiping
 * change the adapter's list.
 */
abstract class DragDropSwipeAdapter<T, U : DragDropSwipeAdapter.ViewHolder>(
    dataSet: List<T> = emptyList()
) : RecyclerView.Adapter<U>() {

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private var items: MutableList<T> = dataSet.toMutableList()
    private var recyclerView: DragDropSwipeRecyclerView? = null

    abstract fun getViewHolder(itemView: View): U

    abstract fun onBindViewHolder(item: T, viewHolder: U, position: Int)

    abstract fun getViewToTouchToStartDraggingItem(item: T, viewHolder: U, position: Int): View?

    /** Compares the old and new lists given to setDataSet; null redraws every item. */
    open fun createDiffUtil(oldList: List<T>, newList: List<T>): DragDropSwipeDiffCallback<T>? = null

    /** Replaces the items with a copy of dataSet. */
    @SuppressLint("NotifyDataSetChanged")
    fun setDataSet(dataSet: List<T>) {
        val oldItems = items
        val newItems = dataSet.toMutableList()
        items = newItems
        val diffCallback = createDiffUtil(oldItems, newItems)
        if (diffCallback == null) {
            notifyDataSetChanged()
        } else {
            DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this)
        }
    }

    override fun getItemCount(): Int = items.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: U, position: Int) {
        val item = items[position]
        onBindViewHolder(item, holder, position)
        getViewToTouchToStartDraggingItem(item, holder, position)?.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                recyclerView?.startDrag(holder)
            }
            false
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView as? DragDropSwipeRecyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (this.recyclerView === recyclerView) this.recyclerView = null
    }

    internal fun itemAt(position: Int): T = items[position]

    internal fun moveItem(fromPosition: Int, toPosition: Int) {
        items.add(toPosition, items.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)
    }

    internal fun removeItem(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }
}
