package flipboard.util

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionNavigator
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Author names and section titles in attribution text, made into links that open their sections.
 */
object AuthorNameFormatter {

    /** A link drawn in one colour and not underlined; subclasses say what a tap does. */
    abstract class ColoredClickableSpan(protected val color: Int) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    private class SectionLinkSpan(color: Int, private val link: FeedSectionLink, private val ad: Ad?,
                                  private val section: Section?, private val navFrom: String) : ColoredClickableSpan(color) {
        override fun onClick(widget: View) {
            SectionNavigator.forSectionLink(link, ad, section).launchSection(widget.context, navFrom)
        }
    }

    /**
     * The text with the title of each section link in it made a link to that section (white on
     * dark backgrounds when [inverted]); [onClick], when given, runs instead of opening it.
     */
    @JvmStatic
    @JvmOverloads
    fun format(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, navFrom: String,
               inverted: Boolean = false, onClick: ((FeedSectionLink) -> Unit)? = null): CharSequence {
        val builder = SpannableStringBuilder(text ?: "")
        val color = if (inverted) Color.WHITE else Color.BLACK
        val typeface = FlipboardManager.instance.getTypeface()
        for (link in sectionLinks.orEmpty()) {
            val title = link.title
            if (title.isNullOrEmpty()) continue
            val start = builder.indexOf(title)
            if (start < 0) continue
            val end = start + title.length
            val span = if (onClick != null) {
                object : ColoredClickableSpan(color) {
                    override fun onClick(widget: View) = onClick(link)
                }
            } else {
                SectionLinkSpan(color, link, ad, section, navFrom)
            }
            builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(TypefaceSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /** The item's author name, linked to the author's section when it has one; null without a name. */
    @JvmStatic
    fun format(item: FeedItem, section: Section?, navFrom: String): CharSequence? {
        val name = item.authorDisplayName
        if (name.isNullOrEmpty()) return null
        val link = item.authorSectionLink
        val builder = SpannableStringBuilder(name)
        builder.setSpan(TypefaceSpan(FlipboardManager.instance.getTypeface()), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (link != null) {
            builder.setSpan(SectionLinkSpan(Color.BLACK, link, item.getFlintAd(), section, navFrom), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /** The width in px the text takes in the view's font and size. */
    @JvmStatic
    fun measureTextWidth(textView: TextView, text: CharSequence?): Int {
        if (text.isNullOrEmpty()) return 0
        return Math.ceil(textView.paint.measureText(text, 0, text.length).toDouble()).toInt() +
            textView.paddingLeft + textView.paddingRight
    }
}
