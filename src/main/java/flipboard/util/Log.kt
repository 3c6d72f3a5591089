/*
 * Provides named loggers that write to the Android log under one shared tag, plus a process-wide
 * crash reporter. Loggers come from a synchronized name registry in the companion, start disabled
 * and prefix messages with their name, while the "main" logger is built directly with logging on.
 * Loading the companion installs the crash reporter as the default uncaught-exception handler
 * after saving the previous handler, so crashes still reach it. initialize must run before
 * anything reads logPrefs.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.util.ArrayMap
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import rx.Observable
import rx.Subscription
import java.util.Collections

class Log(name: String, enabled: Boolean) {

    val name: String
    var enabled: Boolean

    enum class Level {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    init {
        this.name = name
        this.enabled = enabled
    }

    val isEnabled: Boolean
        get() = enabled

    /**
     * Synchronized per instance, so one logger's messages don't interleave with each other, though
     * different loggers can. A log named "net" given ("got %s", "x") writes "net: got x"; the
     * "main" log writes just "got x".
     */
    @Synchronized private fun logMessage(level: Log.Level, format: String, vararg args: Any?) {
        if (enabled) {
            var message = Format.format(format, *args)
            if (name != "main") {
                message = Format.format("%s: %s", name, message)
            }
            writeChunks(level, message)
        }
    }

    fun debug(format: String, vararg args: Any?) {
        logMessage(Log.Level.DEBUG, format, *args)
    }

    fun info(format: String, vararg args: Any?) {
        logMessage(Log.Level.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any?) {
        logMessage(Log.Level.WARN, format, *args)
    }

    fun error(format: String, vararg args: Any?) {
        logMessage(Log.Level.ERROR, format, *args)
    }

    fun warnException(t: Throwable) {
        warn("%-e", t)
    }

    fun errorException(t: Throwable) {
        error("%-E", t)
    }

    /**
     * Each step has its own try, so a failing usage report or crash count still lets the crash
     * reach the saved handler.
     */
    private object CrashReporter : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            try {
                // One usage event carries the exception class, thread name and the last section,
                // item, source URL and entered screen.
                UsageTracker.Tracker.getInstance().track(listOf(UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.navigationState.lastSectionId).set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.navigationState.lastItemId).set(UsageEvent.CommonEventData.url, FlipboardManager.instance.navigationState.lastItemSourceUrl).set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.navigationState.lastEnteredScreen).set(UsageEvent.CommonEventData.type, throwable.javaClass.name).set(UsageEvent.CommonEventData.target_id, thread.name)))
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            try {
                HappyUserTracker.recordCrash()
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            // Forwards the crash so the previously installed handler still runs after the report.
            // Without one (a plain JVM sets none), the crash is printed as the JVM would.
            defaultHandler?.uncaughtException(thread, throwable) ?: throwable.printStackTrace()
        }
    }

    companion object {
        /**
         * Registry of loggers by name, shared by getLog and getLogNames and guarded by the
         * companion's lock.
         */
        private val logs: ArrayMap<String, Log> by lazy { ArrayMap<String, Log>() }

        /**
         * Unset until initialize runs; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        @JvmStatic lateinit var logPrefs: SharedPreferences

        val LOGTAG = "flip"

        /** The tag of the main log; other logs add ": name". */
        @JvmStatic
        val tag: String
            get() = LOGTAG

        @JvmStatic
        fun baseTag(): String = LOGTAG

        /** Whether logs made by [getLog] with [defaultEnabled] start enabled. */
        @JvmField
        val defaultEnabled = false

        /** The named log, enabled now when [enabled]. */
        @JvmStatic
        fun getLog(enabled: Boolean, name: String): Log = getLog(name).also { if (enabled) it.enabled = true }

        @JvmStatic
        fun forGroup(name: String): Log = getLog(name)

        /**
         * Built directly rather than through getLog, so it is not in the registry: getLog("main")
         * returns a separate, disabled logger and getLogNames omits it.
         */
        @JvmField val main = Log("main", true)

        /**
         * Must stay above the init block: initializers run in order, so this reads the previous
         * handler before CrashReporter replaces it; swapped, it would hold CrashReporter itself
         * and the forward would recurse.
         */
        val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        init {
            // Runs when the companion is first loaded, such as on the first access to Log.main, so
            // crashes before that skip the reporter.
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter)
        }

        @JvmStatic @Synchronized fun initialize(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        /**
         * Creates a disabled logger on the first request for a name and returns that same instance
         * afterwards.
         */
        @JvmStatic @Synchronized fun getLog(name: String): Log {
            var log: Log? = logs.get(name)
            if (log == null) {
                log = Log(name, false)
                logs.put(name, log)
            }
            return log
        }

        @JvmStatic @Synchronized fun getLogNames(): Collection<String> {
            // Returns a sorted copy, so callers can't change the registry through it.
            val logNames = ArrayList(logs.keys)
            Collections.sort(logNames)
            return logNames
        }

        // Writes the message in pieces of at most 2048 characters
        fun writeChunks(level: Log.Level, message: String) {
            var start = 0
            val len = message.length
            while (start < len) {
                // end is start plus the smaller of the remaining length and 2048: 5000 characters
                // go out as 0–2048, 2048–4096 and 4096–5000; an empty message writes nothing.
                val end = start + Math.min(len - start, 2048)
                val chunk = message.substring(start, end)
                // The tag is always "flip", whatever the logger's name.
                when (level) {
                    Level.DEBUG -> android.util.Log.d(LOGTAG, chunk)
                    Level.INFO -> android.util.Log.i(LOGTAG, chunk)
                    Level.WARN -> android.util.Log.w(LOGTAG, chunk)
                    Level.ERROR -> android.util.Log.e(LOGTAG, chunk)
                }
                start = end
            }
        }

        /**
         * Same chunking as writeChunks but under the tag "flipapi", with no enabled check and no
         * name prefix.
         */
        @JvmStatic fun log(level: Level, format: String, vararg args: Any?) {
            val tag = "flipapi"
            val msg = Format.format(format, *args)
            val len = msg.length
            var start = 0
            while (start < len) {
                val end = start + Math.min(len - start, 2048)
                val chunk = msg.substring(start, end)
                when (level) {
                    Level.DEBUG -> android.util.Log.d(tag, chunk)
                    Level.INFO -> android.util.Log.i(tag, chunk)
                    Level.WARN -> android.util.Log.w(tag, chunk)
                    Level.ERROR -> android.util.Log.e(tag, chunk)
                }
                start = end
            }
        }

        // Masks all but the last visibleCount characters of the value
        @JvmStatic fun obscure(visibleCount: Int, value: String?): String {
            if (value == null) {
                return "n/a"
            }

            var tail: String
            // Values no longer than visibleCount are shown whole behind one "*" (visibleCount 4:
            // "abc" gives "*abc"); longer ones keep their last visibleCount characters behind
            // "****" ("abcdef1234" gives "****1234").
            if (value.length > visibleCount) {
                tail = value.substring(value.length - visibleCount, value.length)
            } else {
                tail = value
            }
            return if (value.length <= visibleCount) "*" + tail else "****" + tail
        }

        fun logCounterSubscription(): Subscription {
            // Subscribes at once to an empty Observable wrapped by RxUtil.logged; the completion
            // callback only reads the registry size.
            return RxUtil.logged(Observable.empty<Any>())
                    .doOnCompleted { logs.size }
                    .subscribe()
        }
    }

}
