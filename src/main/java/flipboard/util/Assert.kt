package flipboard.util

import android.os.Looper

/** Checks of what must hold; a failed check is reported, not thrown. */
object Assert {
    /** Reports a call made off the main thread. */
    @JvmStatic
    fun mainThread(where: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ErrorReporter.report(IllegalStateException("$where must be called on the main thread"), Thread.currentThread().name)
        }
    }
}
