package com.lanredor.starbull.view.fragment

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.RemoteViews
import android.widget.Toast

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.utils.SymbolWidgetService
import com.lanredor.starbull.view.MainActivity

class SymbolWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Perform this loop procedure for each widget that belongs to this provider
        appWidgetIds.forEach { appWidgetId ->
            val rv = RemoteViews(context.packageName, R.layout.symbol_widget)
            // When the adapter reports no rows, the list is hidden and tv_empty is shown instead.
            rv.setEmptyView(R.id.widget_list, R.id.tv_empty)
            // Setup intent of SymbolWidgetService for list view in widget
            val svcIntent = Intent(context, SymbolWidgetService::class.java)
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Intent equality ignores extras, so the per-widget URI is what gives each widget its
            // own list factory. Without it, widgets would share one list.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)))

            rv.setRemoteAdapter(R.id.widget_list, svcIntent)
            // Setup an onclick handler for the reload button
            val refreshIntent = Intent(context, SymbolWidgetProvider::class.java)
            refreshIntent.action = Constants.REFRESH_WIDGET_ACTION   // Flag this as a "Reload" action
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            refreshIntent.data = Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)) // Make it unique
            // Request code 0 is shared by all widgets, so the unique data URI keeps their pending
            // intents apart. FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
            val reloadPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE )
            rv.setOnClickPendingIntent(R.id.refresh_button, reloadPendingIntent)

            // Clicks on list items open MainActivity
            val clickIntentTemplate = Intent(context, MainActivity::class.java)
            val clickPendingIntentTemplate = PendingIntent.getActivity(context, 0,
                clickIntentTemplate, PendingIntent.FLAG_MUTABLE)
            rv.setPendingIntentTemplate(R.id.widget_list, clickPendingIntentTemplate)


            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, rv)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // The base class turns ACTION_APPWIDGET_UPDATE into onUpdate, so the views are rebuilt
        // before the list data is invalidated below.
        super.onReceive(context, intent)
        when (intent.action) {
            // Invalidates the list rows of every instance of this widget, not just the ids in the
            // broadcast.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val mgr = AppWidgetManager.getInstance(context)
                // Get all ids
                val thisWidget = ComponentName(context!!, SymbolWidgetProvider::class.java)

                val appWidgetIds = mgr.getAppWidgetIds(thisWidget)

                // Use them to refresh the actual data in the list of the AppWidget
                mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
            }

            Constants.REFRESH_WIDGET_ACTION -> {
                // Falls back to INVALID_APPWIDGET_ID if the tapped button's intent carries no id.
                val appWidgetId = intent.getIntExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID
                )
                // Subscribed already, the feed is ended and started again (needSubscribe); only
                // for this call, so logging out and leaving the app still end it.
                JedisClient.needSubscribe = true
                JedisClient.setupSubscriber()
                JedisClient.needSubscribe = false
                var symbolIdsStr = ATraderApp.prefs
                    .pull(Constants.SYMBOL_IDS, "")
                val ids = symbolIdsStr.split(Constants.STRING_SEPARATOR).toTypedArray()

                val toast: Toast = Toast.makeText(context, "Data Updated!!!", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                val mgr = AppWidgetManager.getInstance(context)
                // Only the widget whose refresh button was tapped reloads its list.
                mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)

            }

            Constants.LIST_ITEM_CLICKED_ACTION -> {
                // Null if the extra is absent, which shows up as "null" in the toast.
                val filePath = intent.getStringExtra(Constants.EXTRA_CLICKED_FILE)
                val toast: Toast = Toast.makeText(context, "LIST_ITEM_CLICKED_ACTION: $filePath", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }

        }
    }
}
