package com.lanredor.starbull.utils

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.lanredor.starbull.R
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.SymbolsRepository
import java.util.Locale

/**
 * Feeds the home-screen widget's list: one row per symbol of the quotes list ("SYMBOL_IDS"),
 * in that order, with the prices the app currently holds. Symbols the app has not loaded are
 * left out, so the widget shows its empty view until the app has fetched them.
 */
class SymbolWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return SymbolViewsFactory(applicationContext)
    }

    private class SymbolViewsFactory(private val context: Context) : RemoteViewsFactory {

        private val symbols = ArrayList<Symbol>()

        override fun onCreate() {
        }

        override fun onDataSetChanged() {
            symbols.clear()
            for (id in SymbolsRepository.getSymbolIdsFromPref()) {
                JedisClient.mSymbolsHash[id]?.let { symbols.add(it) }
            }
        }

        override fun onDestroy() {
            symbols.clear()
        }

        override fun getCount(): Int = symbols.size

        override fun getViewAt(position: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.symbol_widget_item)
            // The list can shrink between getCount and this call; such a row stays blank.
            val symbol = symbols.getOrNull(position) ?: return views
            val format = "%." + symbol.decimalDigits + "f"
            views.setTextViewText(R.id.tv_symbol_name, symbol.name)
            views.setTextViewText(R.id.tv_bid, String.format(Locale.US, format, symbol.bidWithSpread))
            views.setTextViewText(R.id.tv_ask, String.format(Locale.US, format, symbol.askWithSpread))

            // Filled into the provider's click template, which opens MainActivity.
            val fillInIntent = Intent()
            fillInIntent.putExtra(Constants.EXTRA_CLICKED_FILE, symbol.name)
            views.setOnClickFillInIntent(R.id.widget_item, fillInIntent)
            return views
        }

        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount(): Int = 1

        override fun getItemId(position: Int): Long = position.toLong()

        override fun hasStableIds(): Boolean = false
    }
}
