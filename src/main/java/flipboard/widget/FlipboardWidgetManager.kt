package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Asks the app's home screen widgets to redraw: each widget provider of the app is sent an update
 * for the widgets placed from it. Made at start-up, when the user's content may have changed.
 */
class FlipboardWidgetManager(context: Context) {
    init {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (appWidgetManager != null) {
            val query = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
            for (info in context.packageManager.queryBroadcastReceivers(query, 0)) {
                val provider = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                val ids = appWidgetManager.getAppWidgetIds(provider)
                if (ids != null && ids.isNotEmpty()) {
                    context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
                }
            }
        }
    }
}
