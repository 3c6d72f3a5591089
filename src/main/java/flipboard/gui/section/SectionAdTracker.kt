package flipboard.gui.section

/**
 * Carries the count of pages shown since the last ad from one section to the next, so ads keep
 * their spacing when the user opens a section from another.
 */
object SectionAdTracker {
    const val EXTRA_PAGES_SINCE_LAST_AD = "pages_since_last_ad"
}
