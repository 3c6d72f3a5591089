/*
 * Builds rich-text article captions. buildByline joins an author name with a date and passes the
 * result to linkifySpans, which adds clickable and typeface spans for section links and URL spans
 * for web addresses. relativeTime and formatDate turn timestamps in seconds into short text, and
 * relativeTime switches to a calendar date past seven days. decorateHashtag puts a styled '#' in
 * front of text. Every function returns a CharSequence, so spans reach the view that shows them.
 */
package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import java.util.concurrent.TimeUnit

fun FeedItem.buildByline(context: Context, color: Int, typeface: Typeface?, hideDate: Boolean, onSectionLinkClick: ((FeedSectionLink) -> Unit)?): CharSequence? {
    // The date part is dropped when hidden or when dateCreated is 0; otherwise dateCreated is read
    // as seconds since the epoch.
    val date = when {
        hideDate || dateCreated == 0L -> null
        else -> relativeTime(dateCreated, context)
    }

    val sectionLink = authorSectionLink
    // A linked author section's title takes priority over the plain display name.
    val name = sectionLink?.title ?: authorDisplayName
    if (!name.isNullOrBlank()) {
        var caption = Format.format(context.getString(R.string.toc_magazine_byline), name)
        if (date != null) {
            caption = Format.format(context.getString(R.string.publisher_author_attribution_format), caption, date)
        }
        // Because allLinks is false, only section links whose feedType is textLink or author are
        // linked.
        return caption.linkifySpans(sectionLinks, color, typeface, false, onSectionLinkClick)
    }
    // With no usable name the byline is the date alone, which is null when the date is hidden or
    // 0.
    return date
}

/**
 * Formats a timestamp in seconds relative to now; anything older than a week is shown as a date.
 */
fun relativeTime(dateCreated: Long, context: Context): CharSequence {
    // Timestamps are in seconds, hence the *1000; anything older than seven days gets a date
    // without the time and never reaches the relative branches.
    if (System.currentTimeMillis() - dateCreated * 1000 > DateUtils.DAY_IN_MILLIS * 7) {
        return formatDate(dateCreated, context, false)
    }

    // Clamped at 0, so a timestamp in the future reads as just now rather than a negative count.
    val elapsedTime = Math.max(System.currentTimeMillis() - dateCreated * 1000, 0L)
    return when {
        elapsedTime < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        elapsedTime < DateUtils.HOUR_IN_MILLIS -> Format.format(context.getString(R.string.n_m_format), TimeUnit.MILLISECONDS.toMinutes(elapsedTime))
        // Example: 90 minutes ago gives 5,400,000 ms, which is past the hour bound but under a
        // day, so toHours yields 1 for the hours format.
        elapsedTime < DateUtils.DAY_IN_MILLIS -> Format.format(context.getString(R.string.n_h_format), TimeUnit.MILLISECONDS.toHours(elapsedTime))
        // From one to two days reads as yesterday; from two to seven days a truncated day count is
        // shown, e.g. 3.9 days gives 3.
        elapsedTime < DateUtils.DAY_IN_MILLIS * 2 -> context.getString(R.string.yesterday)
        else -> Format.format(context.getString(R.string.n_d_format), TimeUnit.MILLISECONDS.toDays(elapsedTime))
    }
}

fun formatDate(timestamp: Long, context: Context, showTime: Boolean): CharSequence {
    // The date is always shown; the time of day is added only when showTime is set.
    val flags = (if (showTime) DateUtils.FORMAT_SHOW_TIME else 0) or DateUtils.FORMAT_SHOW_DATE
    return DateUtils.formatDateTime(context, timestamp * DateUtils.SECOND_IN_MILLIS, flags)
}

fun CharSequence.linkifySpans(
        sectionLinks: List<FeedSectionLink>?,
        color: Int,
        typeface: Typeface?,
        allLinks: Boolean,
        onSectionLinkClick: ((FeedSectionLink) -> Unit)?): CharSequence {
    // valueOf reuses the receiver when it already is a SpannableString, so spans can land on the
    // caller's own object; any other text is copied first.
    val spannable = SpannableString.valueOf(this)
    // A null list skips straight to URL detection.
    val linksToApply = if (allLinks) sectionLinks else sectionLinks?.filter { it.feedType == "textLink" || it.feedType == "author" }
    linksToApply?.forEach { link ->
        val underlineText = if (link.type == "textLink") link.referringText else link.title
        if (underlineText.isNullOrEmpty()) {
            return@forEach
        }

        // The first entry of referringTextLoc, when the text stands there in this caption, is used
        // as the start. Otherwise only the first occurrence of the text is linked, and -1 (not
        // found) skips the link.
        val start = link.referringTextLoc?.takeIf { it.isNotEmpty() }?.get(0)?.takeIf { spannable.startsWith(underlineText, it) } ?: spannable.indexOf(underlineText)
        if (start >= 0) {
            val end = start + underlineText.length
            // The clickable span is added only when a callback is given; it sets only the text
            // color and does not call super, so no default underline is drawn.
            onSectionLinkClick?.let { onClick ->
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = onClick(link)

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = color
                    }
                }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            // The typeface span covers the same range and is applied even when there is no click
            // callback.
            typeface?.let {
                spannable.setSpan(TypefaceSpan(it), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }
    // Every web-address match gets a URL span regardless of the section links, so one range can
    // carry both kinds of span.
    Patterns.WEB_URL.matcher(spannable).run {
        while (find()) {
            val start = start()
            val end = end()
            spannable.setSpan(SpanUtil.UrlSpan(group(), color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }
    return spannable
}

val CharSequence.decorateHashtag: CharSequence
    get() {
        val hashtagText = SpannableStringBuilder()
        val hashtagSpan = HashtagSpan()
        // The builder starts empty, so both spans run from index 0 to 1.
        val startIndex = hashtagText.length
        val tf = FlipboardManager.instance.getTypeface()
        val typefaceSpan = TypefaceSpan(tf)
        hashtagText.append("#")
        hashtagText.setSpan(typefaceSpan, startIndex, hashtagText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        hashtagText.setSpan(hashtagSpan, startIndex, hashtagText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        // The receiver is appended after the spans are set, and their exclusive end keeps its text
        // outside them; the result is then copied into an immutable SpannedString.
        hashtagText.append(this)
        return SpannedString(hashtagText)
    }
