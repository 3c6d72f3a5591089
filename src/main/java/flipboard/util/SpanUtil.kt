package flipboard.util

import android.text.TextPaint
import android.text.style.URLSpan

/** Spans for links in text. */
object SpanUtil {
    /** A web link drawn in the given colour, without underline; a tap opens it. */
    class UrlSpan(url: String, private val color: Int) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }
}
