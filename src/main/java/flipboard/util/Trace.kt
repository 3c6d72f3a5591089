package flipboard.util

/** Marks a point of interest in the "trace" log (off unless enabled). */
fun trace(name: String) {
    val log = Log.getLog("trace")
    if (log.enabled) {
        log.debug("%s on %s", name, Thread.currentThread().name)
    }
}
