package flipboard.gui.board

import flipboard.app.CoreInitializer
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import org.robolectric.RuntimeEnvironment

/** Starts the app against the test server, past onboarding, optionally signed in (home tests). */
object HomeApp {
    fun start(email: String? = "alice@example.com", password: String = "stargazer42"): FlipboardManager {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        val manager = FlipboardManager.instance
        manager.setNeedsOnboarding(false)
        // the kept home list outlives a test (a static cache); each test starts from the server's
        FavoritesRepository.clear()
        if (email != null) {
            var result: Any? = null
            manager.flap.login(manager.user, email, password, FlipboardManager.FlapLoginCallback(manager) { _, msg, _ -> result = msg })
            TestServer.waitUntil { result != null }
            check(result == FlipboardManager.LoginMessage.SUCCEEDED) { "sign-in failed: $result" }
        }
        return manager
    }

    /** Waits until [actual] gives [expected]; fails showing the last value. */
    fun <T> waitFor(expected: T, timeoutMs: Long = 5000, actual: () -> T) {
        try {
            TestServer.waitUntil(timeoutMs) { actual() == expected }
        } catch (e: AssertionError) {
            org.junit.Assert.assertEquals(expected, actual())
        }
    }
}

/** The titles of the carousel's boards, in order (the title strip itself hides on the last page). */
fun boardTitles(pager: android.support.v4.view.ViewPager): List<String> =
    (pager.adapter as CarouselAdapter).let { a -> (0 until a.count).map { a.getTitle(it).toString() } }
