package flipboard.util

import com.crashlytics.android.Crashlytics

/**
 * Records errors that the app survives: into the log and the crash reporter's breadcrumbs, with
 * optional details.
 */
object ErrorReporter {
    /** An error worth a report: something went wrong that should not have. */
    @JvmStatic
    fun report(throwable: Throwable, details: String?) {
        Log.main.warn("reported error: %-E%s", throwable, if (details != null) "\n$details" else "")
        Crashlytics.log("error: $throwable" + if (details != null) " ($details)" else "")
    }

    /** An odd state worth noting, kept in the breadcrumbs. */
    @JvmStatic
    fun log(throwable: Throwable, details: String?) {
        Log.main.info("logged error: %-e%s", throwable, if (details != null) " ($details)" else "")
        Crashlytics.log("logged: $throwable" + if (details != null) " ($details)" else "")
    }
}

/** The error reporter, under the name some callers use. */
object ExceptionReporter {
    @JvmStatic
    fun report(throwable: Throwable, details: String?) = ErrorReporter.report(throwable, details)
}
