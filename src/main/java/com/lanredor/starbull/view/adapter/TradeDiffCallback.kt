/*
 * Compares an old and a new snapshot of trades for DiffUtil. A trade with ticketID above zero is
 * treated as an open position and identified by that ticket. Any other trade is treated as a
 * pending order and identified by orderId. Contents are compared on the fields that fit each kind.
 * getChangePayload reports only a changed price, P/L or amount in a Bundle, so a row can update
 * those values without a full rebind.
 */
package com.lanredor.starbull.view.adapter

import android.os.Bundle

import androidx.recyclerview.widget.DiffUtil

import com.lanredor.starbull.data.model.Trade

class TradeDiffCallback(
    private val mOldTradeList: MutableList<Trade>,
    private val mNewTradeList: MutableList<Trade>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return mOldTradeList.size
    }

    override fun getNewListSize(): Int {
        return mNewTradeList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
         val oldTrade: Trade = mOldTradeList[oldItemPosition]
         val newTrade: Trade = mNewTradeList[newItemPosition]
        // For example, a position with ticketID 1052 gets id 1052. An order with ticketID 0 and
        // orderId 77 gets id 77.
        val oldId = if (oldTrade.ticketID > 0) oldTrade.ticketID else oldTrade.orderId
        val newId = if (newTrade.ticketID > 0) newTrade.ticketID else newTrade.orderId
        return oldId == newId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldTrade: Trade = mOldTradeList[oldItemPosition]
        val newTrade: Trade = mNewTradeList[newItemPosition]
        // The kind is taken from the old trade. The new trade's kind is not checked again, since
        // areItemsTheSame has already matched the ids.
        return if (oldTrade.ticketID > 0) {
            oldTrade.currentPrice == newTrade.currentPrice
                    && oldTrade.posComment == newTrade.posComment
                    && oldTrade.posOpenAmount == newTrade.posOpenAmount
                    && oldTrade.posAmount == newTrade.posAmount
                    && oldTrade.pl == newTrade.pl
        } else {
            oldTrade.currentPrice == newTrade.currentPrice
                    && oldTrade.orderAmount == newTrade.orderAmount
                    && oldTrade.orderPrice == newTrade.orderPrice
                    && oldTrade.orderSLPrice == newTrade.orderSLPrice
                    && oldTrade.orderTPPrice == newTrade.orderTPPrice
                    && oldTrade.orderComment == newTrade.orderComment
                    && oldTrade.expiryDate == newTrade.expiryDate
                    && oldTrade.posTicketID == newTrade.posTicketID
        }
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        // Both indices are bounds-checked before use. Out-of-range positions give a null payload.
        if (newItemPosition < mNewTradeList.size && oldItemPosition < mOldTradeList.size) {
            val newTrade = mNewTradeList[newItemPosition]
            val oldTrade = mOldTradeList[oldItemPosition]
            val diff = Bundle()
            // Position and order amounts are both compared, whatever the trade's kind. For
            // example, currentPrice moving from 1.10 to 1.11 with nothing else changed gives
            // {"CurrentPrice" = 1.11}.
            if (newTrade.currentPrice != oldTrade.currentPrice) {
                diff.putDouble("CurrentPrice", newTrade.currentPrice)
            }
            if (newTrade.pl != oldTrade.pl) {
                diff.putDouble("PL", newTrade.pl)
            }
            if (newTrade.posAmount != oldTrade.posAmount) {
                diff.putDouble("PosAmount", newTrade.posAmount)
            }
            if (newTrade.orderAmount != oldTrade.orderAmount) {
                diff.putDouble("OrderAmount", newTrade.orderAmount)
            }
            // When only a field outside these four changed, such as posComment, the Bundle is
            // empty and null is returned. The row is then fully rebound.
            return if (diff.size() == 0) null
            else diff
        }
        return null
    }
}
