package flipboard.gui.personal

import android.app.Activity
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import flipboard.abtest.ExperimentBucketing
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.start.AppLaunch
import flipboard.testing.TestServer
import flipboard.toolbox.IdUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts shared by the search, notifications, profile and community tests (under NewProcessRunner). */
object TabsApp {
    /** Alice signed in during the first run, on a device whose home has the bottom navigation (experiment 368). */
    fun home(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val androidId = (1..5000).map { "device-$it" }.first { ExperimentBucketing.bucketOf(368, IdUtil.hash(it)) in 1..3 }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        TestServer.start()
        AppLaunch.installProviders()
        return AppLaunch.signInDuringFirstRun("alice@example.com", "stargazer42")
    }

    /** Alice signed in from the settings, past the first run. */
    fun signedIn() {
        TestServer.start()
        AppLaunch.installProviders()
        FlipboardManager.instance.setNeedsOnboarding(false)
        AppLaunch.signIn("alice@example.com", "stargazer42")
    }

    /** Taps the bottom-nav tab [index] (2 search, 3 notifications, 4 profile) and lets it load. */
    fun tab(home: Activity, index: Int): Activity {
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(index).performClick()
        return AppLaunch.follow()
    }

    /** Taps the row of [text] in a list of [root], as a finger on it does (the list hands the tap to its listener). */
    fun tapRow(root: View, text: String): Activity {
        fun lists(v: View): List<ListView> = if (v is ListView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else emptyList()
        for (list in lists(root)) for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            if (text in flipboard.gui.section.SectionTesting.texts(row)) {
                val position = list.getPositionForView(row)
                list.performItemClick(row, position, list.adapter.getItemId(position))
                return AppLaunch.follow()
            }
        }
        throw AssertionError("no row \"$text\"")
    }

    /** Scrolls the list [id] of [activity] to its end, as a user swiping up. */
    fun scrollToEnd(activity: Activity, id: Int) {
        val list = activity.findViewById<RecyclerView>(id)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
    }

    /** Runs the app (frames included) until [activity] shows [text]. */
    fun waitForText(activity: Activity, text: String) {
        try {
            TestServer.waitUntil(8000) {
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
                text in AppLaunch.texts(activity)
            }
        } catch (e: AssertionError) {
            throw AssertionError("no \"$text\" on ${activity.javaClass.simpleName}: ${AppLaunch.texts(activity)}")
        }
    }
}
