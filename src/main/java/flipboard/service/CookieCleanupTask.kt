/*
 * Saves accounts and user state through the manager, then deletes the "cookies" file in app
 * storage, printing any exception from that delete.
 */
package flipboard.service

import rx.functions.Action0
import java.io.File

class CookieCleanupTask(private val manager: FlipboardManager) : Action0 {

    override fun call() {
        manager.saveAccounts()
        manager.saveUserState()
        try {
            File(manager.appContext.filesDir, "cookies").delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
