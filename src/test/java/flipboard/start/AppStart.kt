package flipboard.start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FirstLaunchActivity
import flipboard.app.R
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (tools/start.sh), not a test: runs the app from the launcher (or a link, or a
 * shared text) against the server at -Dstart.server, prints the screen it reaches and writes its
 * picture. Options (system properties): start.server, start.size (phone|tablet|<qualifiers>),
 * start.returning (signed in as start.email / start.password during a first run, then launched
 * again), start.url, start.text, start.png. A first launch is taken on from the cover through the
 * topic picker to home, each screen printed on the way (start-1.png to start-3.png beside start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        val size = System.getProperty("start.size", "phone")
        RuntimeEnvironment.setQualifiers(SIZES[size] ?: size)
        val server = System.getProperty("start.server") ?: error("-Dstart.server=<base URL of the server> is needed")
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(FlipboardManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("flap_baseurl", server)
                .putString("adserver_baseurl", server)
                .putString("usage_url", server + "v1/usage")
                .commit()
        AppLaunch.installProviders()

        if (System.getProperty("start.returning") != null) {
            AppLaunch.signInDuringFirstRun(System.getProperty("start.email", "alice@example.com"), System.getProperty("start.password", "stargazer42"))
        }
        val url = System.getProperty("start.url")
        val text = System.getProperty("start.text")
        val intent = when {
            url != null -> Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
            text != null -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            else -> AppLaunch.launcherIntent()
        }
        var screen = AppLaunch.follow(intent, 1500)
        println("path: " + AppLaunch.trail.joinToString(" -> ") { it.javaClass.simpleName })
        val png = File(System.getProperty("start.png", "start.png"))
        if (screen is FirstLaunchActivity && url == null && text == null) {
            // a first launch goes on as a user would: past the cover, a category picked, to the topics
            show(screen, File(png.path.removeSuffix(".png") + "-1.png"))
            screen = AppLaunch.tap(screen, R.id.first_launch_cover_continue)
            show(screen, File(png.path.removeSuffix(".png") + "-2.png"))
            val category = ConfigManager.getFirstLaunchConfig()!!.SectionsToChooseFrom.first().title!!
            println("(tapped \"$category\", then Next)")
            AppLaunch.tapText(screen, category)
            screen = AppLaunch.tap(screen, R.id.first_run_done_button, 1500)
            // then three of the server's topics, and Continue, to home
            show(screen, File(png.path.removeSuffix(".png") + "-3.png"))
            val rows = screen.findViewById<ViewGroup>(R.id.topic_picker_list)
            val topics = (0 until rows.childCount).mapNotNull { rows.getChildAt(it).findViewById<TextView>(R.id.topic_picker_topic_row_topic_tag)?.text?.toString() }.take(3)
            println("(tapped ${topics.joinToString { "\"$it\"" }}, then Continue)")
            for (topic in topics) screen = AppLaunch.tapText(screen, topic)
            screen = AppLaunch.tap(screen, R.id.topic_picker_continue_button, 1500)
        }
        show(screen, png)
    }

    private fun show(screen: Activity, png: File) {
        print(AppLaunch.describe(screen))
        AppLaunch.writePng(screen, png)
        println("picture: " + png.absolutePath)
    }

    companion object {
        val SIZES = mapOf("phone" to "w360dp-h640dp-xhdpi", "tablet" to "w800dp-h1280dp-xhdpi")
    }
}
