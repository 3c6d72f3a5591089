package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.start.AppLaunch
import flipboard.testing.TestServer
import org.robolectric.shadows.ShadowLooper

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

    /** The texts a user sees in [v]: the visible text views, in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view of [type] in [v]'s tree. */
    fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), type) }.firstOrNull()
        else -> null
    }
}
