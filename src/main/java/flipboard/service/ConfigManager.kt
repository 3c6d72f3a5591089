package flipboard.service

import android.app.Activity
import flipboard.collect.JsonParser
import flipboard.model.ConfigFirstLaunch
import flipboard.model.ConfigSetting
import flipboard.model.LengthenURLResponse
import flipboard.util.Log
import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subjects.ReplaySubject

/**
 * The app's remote settings: the remote file "config.json" ([ConfigSetting]) and the first
 * launch file "firstLaunchFeedDirect.json" ([ConfigFirstLaunch]), each read from its cached copy
 * and replaced whenever a newer copy arrives.
 */
object ConfigManager {
    private const val CONFIG_FILE = "config.json"
    private const val FIRST_LAUNCH_FILE = "firstLaunchFeedDirect.json"
    private val log = Log.getLog("config")

    @Volatile
    private var config: ConfigSetting? = null
    @Volatile
    private var firstLaunchConfig: ConfigFirstLaunch? = null
    private val configChanges = BehaviorSubject.create<ConfigSetting>()
    private var watching = false

    /** The install referral's resolved link (flip.it), as the referrer receiver resolves it. */
    @JvmField
    val subject: ReplaySubject<LengthenURLResponse> = ReplaySubject.create()

    /** The current settings; the built-in defaults until the file has been read. */
    @JvmStatic
    fun getConfig(): ConfigSetting {
        watch()
        return config ?: ConfigSetting()
    }

    /** The current settings now, then each newer version. */
    fun changes(): Observable<ConfigSetting> {
        watch()
        return configChanges.asObservable()
    }

    /** The first launch settings (the topics offered), or null until the file has been read. */
    @JvmStatic
    fun getFirstLaunchConfig(): ConfigFirstLaunch? {
        watch()
        return firstLaunchConfig
    }

    /** Counts the visits of a screen ("config_entry_count_<name>"), for settings that depend on them. */
    @JvmStatic
    fun trackEntry(activity: Activity, name: String) {
        val prefs = FlipboardManager.getInstance().sharedPrefs
        val key = "config_entry_count_$name"
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).putString("config_last_entry", name).apply()
        log.debug("entry %s from %s", name, activity.javaClass.simpleName)
    }

    @Synchronized
    private fun watch() {
        if (watching || !FlipboardManager.isInitialized()) {
            return
        }
        watching = true
        val manager = FlipboardManager.getInstance()
        manager.loadWatchedFile(CONFIG_FILE, object : WatchedFile.Listener {
            override fun onContent(path: String, bytes: ByteArray, notModified: Boolean) {
                if (notModified && config != null) return
                val parsed = JsonParser.fromJson(bytes, ConfigSetting::class.java)
                if (parsed != null) {
                    config = parsed
                    configChanges.onNext(parsed)
                }
            }

            override fun onFailure(message: String) {
                log.warn("config: %s", message)
            }

            override fun onServiceDown(message: String?) {
                log.warn("config: service down %s", message ?: "")
            }
        })
        manager.loadWatchedFile(FIRST_LAUNCH_FILE, object : WatchedFile.Listener {
            override fun onContent(path: String, bytes: ByteArray, notModified: Boolean) {
                if (notModified && firstLaunchConfig != null) return
                JsonParser.fromJson(bytes, ConfigFirstLaunch::class.java)?.let { firstLaunchConfig = it }
            }

            override fun onFailure(message: String) {
                log.warn("first launch config: %s", message)
            }

            override fun onServiceDown(message: String?) {
                log.warn("first launch config: service down %s", message ?: "")
            }
        })
    }
}

/**
 * The remote settings, as many screens name them: the same object as [ConfigManager.getConfig].
 */
object AppSettings {
    @JvmStatic
    fun getSettings(): ConfigSetting = ConfigManager.getConfig()

    @JvmStatic
    fun getConfigSetting(): ConfigSetting = ConfigManager.getConfig()

    @JvmStatic
    fun getConfig(): ConfigSetting = ConfigManager.getConfig()

    @JvmStatic
    fun current(): ConfigSetting = ConfigManager.getConfig()

    /** The settings manager itself, for its change stream. */
    @JvmStatic
    fun instance(): ConfigManager = ConfigManager
}
