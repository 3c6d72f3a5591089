/*
 * Adds a home-screen launcher shortcut once and sets an app-drawer alias for the launch activity,
 * both driven by persisted preferences and remote settings. updateShortcut returns before any work
 * if the manager is not initialized or the user declined the icon. Otherwise it may broadcast the
 * install request, then recomputes the alias state whichever branch ran. hasInstalledFlipboardApp
 * feeds both decisions, and every exception inside updateShortcut is reported rather than thrown.
 */
package flipboard.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import flipboard.activities.LaunchActivity
import flipboard.resources.R
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.PrefDelegates

object BriefingShortcut {

    /**
     * Persisted in the global preferences and set only after the install broadcast is sent, so
     * later calls skip the broadcast.
     */
    private var hasInstalledShortcut by PrefDelegates.boolean(globalSharedPrefs)

    private var userWantsFlipboardIcon by PrefDelegates.boolean(globalSharedPrefs,
            defaultValue = true)

    @JvmStatic fun updateShortcut() {
        try {
            if (!FlipboardManager
                            .isInitialized())
                return

            // This early return also skips the alias update below, not just the shortcut.
            if (!userWantsFlipboardIcon)
                return

            val context = FlipboardManager
                    .instance
                    .appContext
            // Branches are tested in order and the first match wins; the four empty branches mean
            // no shortcut is installed, and only the else branch broadcasts.
            when {
                FlipboardManager.isAmazonBuild -> {
                }
                hasInstalledFlipboardApp(context) -> {
                }
                hasInstalledShortcut -> {
                }
                !AppSettings
                        .getSettings()
                        .InstallFlipboardShortcutFromBriefing -> {
                }
                else -> {
                    val shortcutIntent = Intent(context, LaunchActivity::class.java)
                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    shortcutIntent.addFlags(0x200000) // Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    shortcutIntent.putExtra("from_custom_shortcut", true)

                    val intent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                            context.resources.getString(
                                    R.string.flipboard_app_title))
                    intent.putExtra(
                            Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(context,
                                    R.drawable.fl_app_icon))

                    context.sendBroadcast(intent)

                    hasInstalledShortcut = true
                }
            }

            // Runs after the when block whatever branch matched, so the alias is re-evaluated on
            // every call that gets past the early returns.
            val packageActivityName = context.packageName
            val aliasActivityName = "flipboard.activities.LaunchActivityAliasForBriefing"
            val showLauncherIcon =
                    if (!hasInstalledFlipboardApp(context) && !FlipboardManager.isAmazonBuild && AppSettings.getSettings().EnableFlipboardIconInAppDrawerFromBriefing)
                        // DEFAULT rather than DISABLED hands the alias back to whatever state its
                        // manifest entry declares.
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            val aliasActivityComponentName = ComponentName(packageActivityName, aliasActivityName)
            context.packageManager.setComponentEnabledSetting(aliasActivityComponentName, showLauncherIcon, PackageManager.DONT_KILL_APP)
        } catch (e: Exception) {
            ErrorReporter.report(e, null)
        }

    }

    fun hasInstalledFlipboardApp(context: Context): Boolean {
        try {
            val apps = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (app in apps) {
                // Only an enabled copy of that package counts; a disabled one is treated as
                // absent.
                if (app.enabled && app.packageName == "flipboard.app") {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed query counts as installed, which makes updateShortcut skip the shortcut and
            // leave the alias at its default.
            return true
        }

    }
}
