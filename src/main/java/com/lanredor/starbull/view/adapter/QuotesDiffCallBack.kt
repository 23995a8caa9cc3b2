/*
 * Compares an old and a new snapshot of Symbol quotes for DiffUtil, so that a quote list can be
 * updated row by row. Rows are matched by Symbol equality and counted as changed when any of six
 * price fields differ. getChangePayload then returns a Bundle holding only the changed spread and
 * range values, so that a row can refresh just those values.
 */
package com.lanredor.starbull.view.adapter

import android.os.Bundle

import androidx.recyclerview.widget.DiffUtil

import com.lanredor.starbull.data.model.Symbol

class QuotesDiffCallBack(
    private val mOldSymbolList: MutableList<Symbol>,
    private val mNewSymbolList: MutableList<Symbol>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return mOldSymbolList.size
    }

    override fun getNewListSize(): Int {
        return mNewSymbolList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Identity is whatever Symbol.equals decides for the two objects at these positions.
        return mOldSymbolList[oldItemPosition] == mNewSymbolList[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Bid and ask count toward a change here but are never put into the payload below. A
        // change in bid alone therefore ends with a null payload.
        return ((mOldSymbolList[oldItemPosition].bid == mNewSymbolList[newItemPosition].bid)
                && mOldSymbolList[oldItemPosition].ask == mNewSymbolList[newItemPosition].ask)
                && mOldSymbolList[oldItemPosition].bidWithSpread == mNewSymbolList[newItemPosition].bidWithSpread
                && mOldSymbolList[oldItemPosition].askWithSpread == mNewSymbolList[newItemPosition].askWithSpread
                && mOldSymbolList[oldItemPosition].low == mNewSymbolList[newItemPosition].low
                && mOldSymbolList[oldItemPosition].high == mNewSymbolList[newItemPosition].high
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        if (newItemPosition < mNewSymbolList.size) {
            val newSymbol = mNewSymbolList[newItemPosition]
            val oldSymbol = mOldSymbolList[oldItemPosition]
            val diff = Bundle()
            // Each key is added only when its value differs. For example, askWithSpread going from
            // 1.2345 to 1.2347, with the others equal, gives a Bundle holding only "AskWithSpread"
            // = 1.2347.
            if (newSymbol.bidWithSpread != oldSymbol.bidWithSpread) diff.putDouble("BidWithSpread", newSymbol.bidWithSpread)
            if (newSymbol.askWithSpread != oldSymbol.askWithSpread) diff.putDouble("AskWithSpread", newSymbol.askWithSpread)
            if (newSymbol.low != oldSymbol.low) diff.putDouble("Low", newSymbol.low)
            if (newSymbol.high != oldSymbol.high) diff.putDouble("High", newSymbol.high)
            // With no key set, null is returned, so RecyclerView binds the row with no payload and
            // redraws it fully.
            if (diff.size() == 0) {
                return null
            }
            return diff
        } else {
            return null
        }
    }
}
