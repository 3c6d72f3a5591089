package flipboard.gui

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import flipboard.util.Log

/**
 * The app's chrome client: page console messages go to the app's log.
 */
open class FLWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.main.debug("web console: %s (%s:%d)", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber())
        return true
    }
}
