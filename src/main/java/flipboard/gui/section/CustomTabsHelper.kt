package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.abtest.CustomTabsExperiment
import flipboard.activities.FlipboardActivity
import flipboard.model.PostItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker2

/**
 * Opening articles in a browser's custom tab instead of the app's own reader.
 */
object CustomTabsHelper {

    @JvmStatic
    fun isEnabled(): Boolean = CustomTabsExperiment.isCustomTabsEnabled

    /** A drawable resource drawn into a bitmap, as custom tab buttons need. */
    @JvmStatic
    fun loadIcon(context: Context, drawableRes: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableRes)!!
        val width = drawable.intrinsicWidth.coerceAtLeast(1)
        val height = drawable.intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Counts the time the tab for [item] is shown, from [openingMillis] (elapsed realtime), and
     * reports it when the tab is hidden: as the item's exit and as time spent in the section.
     */
    class CustomTabsCallback(private var openingMillis: Long, private val section: Section, private val item: PostItem) :
            android.support.customtabs.CustomTabsCallback() {

        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            when (navigationEvent) {
                TAB_SHOWN -> openingMillis = SystemClock.elapsedRealtime()
                TAB_HIDDEN -> {
                    val timeSpent = SystemClock.elapsedRealtime() - openingMillis
                    UsageTracker2.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.exit, section, item.legacyItem, null).apply {
                        set(UsageEvent.CommonEventData.time_spent, timeSpent)
                    }.submit()
                    SectionUsageTracker.bus.post(SectionPosition(section.tocSection.remoteid, timeSpent))
                }
            }
        }
    }

    /** Opens the item in the app when no browser can show it in a custom tab. */
    class CustomTabsListener(private val item: ValidItem, private val section: Section, private val pagesSinceLastAd: Int,
                             private val activity: FlipboardActivity, private val openedFromSeneca: Boolean,
                             private val clickedView: View?, private val navFrom: String) : () -> Unit {
        override fun invoke() {
            openItemDefault(item, section, pagesSinceLastAd, activity, openedFromSeneca, clickedView, navFrom)
        }
    }
}
