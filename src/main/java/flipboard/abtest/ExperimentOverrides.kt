package flipboard.abtest

/** Values that client-side tests received from the server set for this run of the app. */
object ExperimentOverrides {
    /** Whether the bottom navigation UI is used (client test 246). */
    @JvmStatic
    @Volatile
    var useBottomNavUi: Boolean = false
}
