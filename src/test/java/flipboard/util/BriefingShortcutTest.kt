/*
 * Calls the shortcut updater with the shortcut setting on and counts the launcher INSTALL_SHORTCUT
 * broadcasts the app sends, first as installed normally and then with its own package marked
 * disabled.
 */
package flipboard.util

import android.app.Application
import android.content.Intent
import flipboard.app.CoreInitializer
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 27: the launcher shortcut is offered once, only where the main app is missing and the settings allow it. */
@RunWith(RobolectricTestRunner::class)
class BriefingShortcutTest {
    @Test
    fun shortcutOnceWhenTheMainAppIsMissing() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        val context = FlipboardManager.instance.appContext
        // Recomputed on each call from all broadcasts sent so far.
        fun shortcuts() = shadowOf(context as Application).broadcastIntents.filter { it.action == "com.android.launcher.action.INSTALL_SHORTCUT" }
        val settings = AppSettings.getSettings()
        settings.InstallFlipboardShortcutFromBriefing = true
        // The setting is put back in finally so it does not stay on after the test, even when an
        // assertion fails.
        try {
            // this app is the main app, so no shortcut
            BriefingShortcut.updateShortcut()
            assertEquals(0, shortcuts().size)

            // Disabling this package's application info is what makes the main app count as
            // missing here.
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.enabled = false
            BriefingShortcut.updateShortcut()
            BriefingShortcut.updateShortcut()
            // Two updates but one broadcast: the shortcut is only offered once.
            assertEquals(1, shortcuts().size)
            val launch = shortcuts()[0].getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!
            assertEquals("flipboard.activities.LaunchActivity", launch.component!!.className)
        } finally {
            settings.InstallFlipboardShortcutFromBriefing = false
        }
    }
}
