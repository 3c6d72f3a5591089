package flipboard.gui.section

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.flip.FlipView
import flipboard.service.FlipboardManager
import flipboard.start.AppLaunch
import flipboard.testing.TestServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start every section test shares (under NewProcessRunner): the replacement server, the app's
 * start-up as a process start runs it, first run done.
 */
object SectionTesting {
    fun startApp() {
        TestServer.start()
        AppLaunch.installProviders()
        FlipboardManager.instance.setNeedsOnboarding(false)
        ShadowLooper.idleMainLooper()
    }

    /** Opens the topic [remoteId] as the app's navigator does. */
    fun openSection(remoteId: String, title: String): SectionActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionIdParams(remoteId, title, "flipboard", "topic").openSection(host, "test")
        return AppLaunch.start(shadowOf(host).nextStartedActivity) as SectionActivity
    }

    /** Opens the server's "Section test" topic as the app's navigator does; the screen it shows once [itemId] has arrived. */
    fun openTestSection(itemId: String): SectionActivity {
        val activity = openSection("flipboard/topic%2Fsectiontest", "Section test")
        TestServer.waitUntil(10000) { activity.sectionFragment!!.pageView!!.section.findItemById(itemId) != null }
        return activity
    }

    /** Swipes on, page by page, until the current page is [wanted]. */
    fun flipUntil(flipView: FlipView, wanted: (View) -> Boolean) {
        TestServer.waitUntil(30000) {
            val page = flipView.currentView
            (page != null && wanted(page)).also {
                if (!it && flipView.adapter!!.count > flipView.currentItem + 1) swipeToNextPage(flipView)
            }
        }
    }

    /** A swipe to the left, with the frames that let the pager settle. */
    fun swipeToNextPage(flipView: FlipView) {
        flipView.beginFakeDrag()
        flipView.fakeDragBy(-flipView.width * 0.6f)
        flipView.endFakeDrag()
        repeat(60) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            flipView.computeScroll()
        }
    }

    /** The texts a user sees in [v]: the visible text views, in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The list of the popup menu on screen (a window of its own). */
    fun popupList(): ListView {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
        return views.filterIsInstance<View>().flatMap { all(it) }.filterIsInstance<ListView>().last { it.isShown }
    }

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** The first view of [type] in [v]'s tree. */
    fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), type) }.firstOrNull()
        else -> null
    }
}
