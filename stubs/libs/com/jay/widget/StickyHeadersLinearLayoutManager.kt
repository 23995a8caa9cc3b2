// Stand-in for sticky-headers (com.jay.widget): only the members this app calls.
package com.jay.widget

import android.content.Context
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical LinearLayoutManager for a StickyHeaders adapter: the header of the section at the
 * top of the list is drawn pinned over it, pushed up by the next header as that one arrives.
 */
class StickyHeadersLinearLayoutManager<T> @JvmOverloads constructor(
    context: Context?,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout)
        where T : RecyclerView.Adapter<*>, T : StickyHeaders {

    private val stickyHeaderDecoration = object : RecyclerView.ItemDecoration() {
        private var headerHolder: RecyclerView.ViewHolder? = null
        private var headerViewType = 0

        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            @Suppress("UNCHECKED_CAST")
            val adapter = parent.adapter as? RecyclerView.Adapter<RecyclerView.ViewHolder> ?: return
            val headers = adapter as? StickyHeaders ?: return
            val firstChild = parent.getChildAt(0) ?: return
            val firstPosition = parent.getChildAdapterPosition(firstChild)
            if (firstPosition == RecyclerView.NO_POSITION) return

            var headerPosition = firstPosition
            while (headerPosition >= 0 && !headers.isStickyHeader(headerPosition)) headerPosition--
            if (headerPosition < 0) return

            val header = bindHeader(adapter, parent, headerPosition)

            // The next header on screen pushes the pinned one up as it reaches it.
            var offset = 0
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                if (position > headerPosition && headers.isStickyHeader(position)) {
                    offset = minOf(0, child.top - header.height)
                    break
                }
            }

            canvas.save()
            canvas.translate(parent.paddingLeft.toFloat(), (parent.paddingTop + offset).toFloat())
            header.draw(canvas)
            canvas.restore()
        }

        private fun bindHeader(
            adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
            parent: RecyclerView,
            position: Int
        ): View {
            // The holder is the adapter's own but is never added to the RecyclerView: it is only
            // drawn.
            val viewType = adapter.getItemViewType(position)
            val holder = headerHolder?.takeIf { headerViewType == viewType }
                ?: adapter.onCreateViewHolder(parent, viewType).also {
                    headerHolder = it
                    headerViewType = viewType
                }
            adapter.onBindViewHolder(holder, position)
            val view = holder.itemView
            val width = parent.width - parent.paddingLeft - parent.paddingRight
            val lp = view.layoutParams
            val heightSpec = if (lp != null && lp.height > 0) {
                View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
            } else {
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            }
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            return view
        }
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        view.addItemDecoration(stickyHeaderDecoration)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        super.onDetachedFromWindow(view, recycler)
        view.removeItemDecoration(stickyHeaderDecoration)
    }
}
