package flipboard.gui

/**
 * A view that shows a text (the app's text views).
 */
interface FLTextIntf {
    fun setText(text: CharSequence?)
}
