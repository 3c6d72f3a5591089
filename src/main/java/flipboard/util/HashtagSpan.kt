package flipboard.util

import android.text.TextPaint
import android.text.style.CharacterStyle

/** Draws the "#" of a hashtag fainter than the text after it. */
class HashtagSpan : CharacterStyle() {
    override fun updateDrawState(tp: TextPaint) {
        tp.alpha = tp.alpha * 6 / 10
    }
}
