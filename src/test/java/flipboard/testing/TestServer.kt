package flipboard.testing

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject
import flipboard.service.FlipboardManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import server.Server
import server.UserRecord
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * The replacement server (stubs/server) for tests: started once per JVM on 127.0.0.1 and a free
 * port. [start] (call it in @Before, under Robolectric) forgets what earlier tests changed and
 * points the app's settings at the server; the server's state is then readable here.
 */
object TestServer {
    private var running: Server? = null

    val server: Server
        @Synchronized get() = running?.takeIf { it.isRunning } ?: newServer().also { running = it }

    /**
     * A new server. The one another sandbox (class loader) started is stopped first and the new
     * one takes over its port, so that base URLs the app keeps for the whole run (the ad client's)
     * stay good when tests run in sandboxes of their own.
     */
    private fun newServer(): Server {
        @Suppress("UNCHECKED_CAST")
        val previous = System.getProperties().computeIfAbsent(PREVIOUS_KEY) { AtomicReference<Any?>() } as AtomicReference<Any?>
        var port = 0
        previous.getAndSet(null)?.let { old ->
            runCatching {
                port = old.javaClass.getMethod("getPort").invoke(old) as Int
                old.javaClass.getMethod("stop").invoke(old)
            }
        }
        val data = File("stubs/server/data")
        val started = runCatching { Server(data).start(port) }.getOrElse { Server(data).start(0) }
        previous.set(started)
        return started
    }

    private const val PREVIOUS_KEY = "flipboard.testing.TestServer.previous"

    /** Resets the server's data and points "flap_baseurl", "adserver_baseurl" and "usage_url" at it. */
    @JvmStatic
    fun start(): Server {
        val s = server
        s.reset()
        for (prefs in settings()) {
            prefs.edit()
                .putString("flap_baseurl", s.baseUrl)
                .putString("adserver_baseurl", s.baseUrl)
                .putString("usage_url", s.usageUrl)
                .commit()
        }
        return s
    }

    /** The settings file of the application, and the one the app's manager holds if it is another. */
    private fun settings(): List<SharedPreferences> {
        val app = RuntimeEnvironment.getApplication().getSharedPreferences(FlipboardManager.PREFS_NAME, Context.MODE_PRIVATE)
        return listOfNotNull(app, FlipboardManager.sharedPrefs).distinct()
    }

    val baseUrl: String get() = server.baseUrl

    /** The usage events the server received (each a JSON object: event_action, event_category...). */
    fun usageEvents(): List<JsonObject> = server.store.usageEvents.toList()

    /** The same events by upload: one list per POST to the usage endpoint, in order. */
    fun usageBatches(): List<List<JsonObject>> = server.store.usageBatches.toList()

    /** While true the usage endpoint answers 503 and keeps nothing (cleared by [start]). */
    var usageDown: Boolean
        get() = server.store.usageDown
        set(value) { server.store.usageDown = value }

    /** Every request received since [start], as "METHOD path?query" (path without the leading slash). */
    fun requests(): List<String> = server.store.requests.toList()

    /** Ad impressions, clicks and metrics received: their query parameters, with "kind". */
    fun adEvents(): List<Map<String, String>> = server.store.adEvents.toList()

    /** A user of the server (users.json or signed up), with its favorites, boards, magazines... */
    fun user(userid: Int): UserRecord? = server.store.userById(userid)

    fun user(login: String): UserRecord? = server.store.userByLogin(login)

    /** The remote ids of the user's home carousel, in order. */
    fun favorites(userid: Int): List<String> = user(userid)?.favorites?.mapNotNull { it.get("remoteid")?.asString } ?: emptyList()

    /**
     * Replaces a remote file (e.g. "config.json") with [json] until the next [start]: a new
     * version with its own ETag, fetched when the app next checks the file.
     */
    fun putStaticFile(name: String, json: String) = server.store.putStaticFile(name, json)

    /** Whether the account is signed in on some device. */
    fun isSignedIn(userid: Int): Boolean = server.store.isSignedIn(userid)

    /**
     * Runs the main looper until [condition] holds (the app answers on the main thread after its
     * network calls on worker threads); fails after [timeoutMs].
     */
    @JvmStatic
    @JvmOverloads
    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(10)
        }
    }
}
