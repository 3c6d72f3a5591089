package flipboard.service

import flipboard.gui.section.Group

/**
 * Counts the pages the user flips through (for the happy-user prompt and reports): the total,
 * and the deepest page reached in the current section.
 */
object PageFlipTracker {
    const val FLIP_COUNT_KEY = "page_flip_count"
    const val LAST_FLIP_TIME_KEY = "page_flip_last_time"

    @Volatile
    var deepestPage = 0
        private set

    @JvmStatic
    fun onPageFlipped(position: Int, groups: List<Group>) {
        deepestPage = if (position == 0) 0 else maxOf(deepestPage, minOf(position, groups.size))
        val prefs = FlipboardManager.getInstance().sharedPrefs
        prefs.edit()
                .putInt(FLIP_COUNT_KEY, prefs.getInt(FLIP_COUNT_KEY, 0) + 1)
                .putLong(LAST_FLIP_TIME_KEY, System.currentTimeMillis())
                .apply()
    }

    @JvmStatic
    fun flipCount(): Int = FlipboardManager.getInstance().sharedPrefs.getInt(FLIP_COUNT_KEY, 0)
}
