package flipboard.util

import android.annotation.SuppressLint
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager

/**
 * Considers and updates if the user is a "happy" user given their usage and the app settings.
 */
object HappyUserTracker {

    /**
     * Read and written only through the synchronized methods below.
     */
    private var ratingRequested = false
    @JvmField var detailViewsKey = "happy_user_key_detail_views_since_last_crash"
    @JvmField var rateStateKey = "rate_state"
    @JvmField var yesValue = "yes"
    @JvmField var noValue = "no"
    @JvmField var laterValue = "later"
    @JvmField var rateLaunchKey = "rate_launch"
    @JvmField var rateTimeKey = "rate_time"
    private var lastCrashKey = "happy_user_key_last_crash"
    private var appLaunchesKey = "active_user_key_app_launches"

    /**
     * Records the time of a crash and resets the detail views count.
     */
    @SuppressLint("CommitPrefEdits")
    @JvmStatic
    fun recordCrash() {
        FlipboardManager.instance
        // commit() writes synchronously, so the crash time is stored when this returns.
        FlipboardManager.sharedPrefs().edit().putLong(lastCrashKey, System.currentTimeMillis()).remove(detailViewsKey).commit()
    }

    @JvmStatic
    fun incrementDetailViews() {
        FlipboardManager.instance
        val sharedPreferences = FlipboardManager.sharedPrefs()
        sharedPreferences
                .edit()
                .putInt(detailViewsKey, sharedPreferences.getInt(detailViewsKey, 0) + 1)
                .apply()
    }

    /**
     * Appends the current launch to [appLaunchesKey] and drops launches older than the configured period.
     */
    @JvmStatic
    fun recordAppLaunch() {
        FlipboardManager.instance
        val sharedPreferences = FlipboardManager.sharedPrefs()

        // Launches are stored as millisecond timestamp strings. Two launches in the same
        // millisecond count once.
        val previousLaunches = sharedPreferences.getStringSet(appLaunchesKey, HashSet())
        val appSettings = AppSettings.getConfigSetting()

        // Filter for recent launches
        val launches = previousLaunches
                .map { it.toLong() }
                .filter { System.currentTimeMillis() - it < 86400000L * appSettings.ActiveUserMinimumAppUsesPeriod }
                .map { it.toString() }
                .toMutableSet()

        launches.add(System.currentTimeMillis().toString())

        FlipboardManager.instance
        FlipboardManager.sharedPrefs().edit().putStringSet(appLaunchesKey, launches).apply()
    }

    /**
     * Calculates if the user is "happy" based on the config settings
     */
    @JvmStatic
    fun isHappyUser(): Boolean {
        FlipboardManager.instance
        val sharedPreferences = FlipboardManager.sharedPrefs()

        val appSettings = AppSettings.getConfigSetting()
        var lastCrash = sharedPreferences.getLong(lastCrashKey, 0)

        // No crash recorded yet, so count from now.
        if (lastCrash == 0L) {
            lastCrash = System.currentTimeMillis()
            FlipboardManager.instance
            FlipboardManager.sharedPrefs().edit().putLong(lastCrashKey, lastCrash).apply()
        }

        if (System.currentTimeMillis() - lastCrash < appSettings.HappyUserMinimumDaysSinceLastCrash * 86400000L) {
            return false
        }

        val detailViews = sharedPreferences.getInt(detailViewsKey, 0)
        if (detailViews < appSettings.HappyUserMinimumDetailViewsSinceLastCrash) {
            return false
        }

        return if (appSettings.HappyUserHasOwnLocale && !LayoutDirections.isUsingOwnLocale()) {
            false
        } else {
            FlipboardManager.instance
            // This count is not filtered by period here. Old entries are dropped only in
            // recordAppLaunch.
            FlipboardManager.sharedPrefs().getStringSet(appLaunchesKey, emptySet()).size >= appSettings.ActiveUserMinimumAppUsesLastPeriod
        }

    }

    /** Pref keys where the last rate-me card's session count and time are kept. */
    const val PREF_RATE_ME_SESSION = "rate_me_session"
    const val PREF_RATE_ME_TIME = "rate_me_time"

    /**
     * Whether a section page should show the rate-me card now: once for each request the start-up
     * check made, counted toward the cap on rate-me showings.
     */
    @JvmStatic
    fun shouldShowRateMe(): Boolean {
        if (!takeRatingRequested()) {
            return false
        }
        val prefs = FlipboardManager.sharedPrefs()
        prefs.edit().putInt("rate_me_shown_count", prefs.getInt("rate_me_shown_count", 0) + 1).apply()
        return true
    }

    @Synchronized
    @JvmStatic
    fun setRatingRequested() {
        ratingRequested = true
    }

    @Synchronized
    @JvmStatic
    fun takeRatingRequested(): Boolean {
        // Reading and clearing happen in one synchronized step, so only one caller sees true for
        // each request.
        val value = ratingRequested
        ratingRequested = false
        return value
    }
}
