package flipboard.gui.section

/**
 * Number of pages to look ahead when choosing page templates.
 */
object SectionLayoutConfig {
    /**
     * Despite the name, this is read as the look-ahead depth. A value of 1 scores each candidate
     * together with one following page.
     */
    val columns = 1
}
