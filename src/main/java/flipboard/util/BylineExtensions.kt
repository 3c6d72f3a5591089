package flipboard.util

import android.graphics.Typeface
import flipboard.model.FeedSectionLink

/** The text with a "#" in front (see [decorateHashtag]); null stays null. */
fun decorateHashtag(text: CharSequence?): CharSequence? = text?.decorateHashtag

@JvmName("decorateHashtagExt")
fun CharSequence.decorateHashtag(): CharSequence = decorateHashtag

/** Links the section links and web addresses in the text (see [linkifySpans]); null gives "". */
fun linkifySpans(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, color: Int, typeface: Typeface?,
                 allLinks: Boolean, onSectionLinkClick: ((FeedSectionLink) -> Unit)?): CharSequence =
    (text ?: "").linkifySpans(sectionLinks, color, typeface, allLinks, onSectionLinkClick)
