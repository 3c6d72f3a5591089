package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.abtest.ExperimentManager
import flipboard.model.ConfigSetting
import flipboard.toolbox.AppState
import flipboard.util.BriefingShortcut
import flipboard.util.Log
import rx.functions.Action1

/** Writes the app's foreground and background changes to the log. */
class LogAction : Action1<AppState.Event> {
    override fun call(event: AppState.Event) {
        Log.main.info("app state: %s", event.toString())
    }
}

/**
 * The start-up work that can wait (run 10 s after start when delayed start-up is on): the remote
 * files are checked for newer copies and the user state is synced when due.
 */
class DelayedStartupTask : Runnable {
    override fun run() {
        val manager = FlipboardManager.getInstance()
        for (name in listOf("config.json", "services.json", "dynamicStrings.json")) {
            manager.getCachedFile(name).checkForUpdates()
        }
        val user = manager.user
        if (user.needsSync(System.currentTimeMillis())) {
            user.sync(null as Flap.SyncObserver?)
        }
    }
}

/** Applies the experiment groups the server sent. */
class ExperimentsAction : Action1<ExperimentsResponse> {
    override fun call(response: ExperimentsResponse?) {
        ExperimentManager.setServerExperiments(response?.experiments)
    }
}

/** Notes when the experiment groups were last received. */
class ExperimentsSuccessAction : Action1<Any?> {
    override fun call(response: Any?) {
        FlipboardManager.getInstance().sharedPrefs.edit().putLong(LAST_EXPERIMENTS_FETCH_KEY, System.currentTimeMillis()).apply()
    }

    companion object {
        const val LAST_EXPERIMENTS_FETCH_KEY = "experiments_last_fetch"
    }
}

/**
 * Runs each minute while the app runs: the remote files are checked for newer copies (each
 * fetches only when stale) and the user state is synced when due.
 */
class PeriodicRefreshAction : Action1<Long> {
    override fun call(tick: Long?) {
        val manager = FlipboardManager.getInstance()
        if (!manager.networkManager.isNetworkAvailable()) {
            return
        }
        manager.getCachedFile("config.json").checkForUpdates()
        manager.getCachedFile("services.json").checkForUpdates()
        val user = manager.user
        if (user.hasUid() && user.needsSync(System.currentTimeMillis())) {
            user.sync(null as Flap.SyncObserver?)
        }
    }
}

/**
 * The settings, as loaded at start-up and each newer copy: the companion app's shortcut and
 * launcher alias follow them, and, since they may change how much a feed fetch asks for, the top
 * stories are refreshed when they have not been updated within the update interval.
 */
class FeedUpdateAction : Action1<ConfigSetting> {
    override fun call(settings: ConfigSetting?) {
        BriefingShortcut.updateShortcut()
        val manager = FlipboardManager.getInstance()
        manager.runWhenReady(Runnable {
            val home = manager.user.coverStories
            if (home.needsUpdate() && !home.isFetching) {
                FeedUpdater.refreshSection(home, true)
            }
        })
    }
}

/** The device language changed: the remote files that depend on it are fetched anew. */
class LocaleChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_LOCALE_CHANGED != intent.action) {
            return
        }
        val manager = FlipboardManager.getInstance()
        for (name in listOf("dynamicStrings.json", "contentGuide.json", "config.json")) {
            manager.getCachedFile(name).reload()
        }
    }
}
