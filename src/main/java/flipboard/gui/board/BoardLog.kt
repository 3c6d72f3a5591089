package flipboard.gui.board

import flipboard.util.Log

/**
 * The boards log (off unless enabled by name) and the fixed positions of the home carousel.
 */
object BoardLog {
    @JvmField
    val log: Log = Log.getLog("boards")

    /** The cover stories page always comes first. */
    @JvmStatic
    fun coverPosition(): Int = 0

    /** Home is the cover stories page. */
    @JvmStatic
    fun homePosition(): Int = coverPosition()
}
