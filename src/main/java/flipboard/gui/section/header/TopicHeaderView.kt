/*
 * Shows a section's title and follower count as two lines, each centred horizontally, with the
 * pair centred vertically in the view. onMeasure measures both text children and adds their
 * heights to the vertical padding. onLayout stacks the two children from a computed top offset.
 * setItem sets the title at once and fills the follower count later from an asynchronous metric
 * lookup.
 */
package flipboard.gui.section.header

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.MeasuringLayout
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemTitles
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.util.decorateHashtag

class TopicHeaderView : MeasuringLayout {
    private val topicTextView by bindView<TextView>(R.id.topic_header_tag)
    private val followerCountTextView by bindView<TextView>(R.id.topic_header_follower_count)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(topicTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(followerCountTextView, widthMeasureSpec, heightMeasureSpec)
        // This is the natural height, and resolveSize fits it to the spec. For example, tag 40 +
        // count 20 + padding 8 + 8 = 76: AT_MOST 60 gives 60, EXACTLY 100 gives 100, and
        // UNSPECIFIED keeps 76.
        val contentHeight = getMeasuredHeightWithMargins(topicTextView) + getMeasuredHeightWithMargins(followerCountTextView) + paddingTop + paddingBottom

        // Width is always the spec size, whatever the mode, so the view fills whatever width it is
        // offered.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val availableContentHeight = bottom - top - paddingTop - paddingBottom
        val fullContentHeight = getMeasuredHeightWithMargins(topicTextView) + getMeasuredHeightWithMargins(followerCountTextView)
        val parentLeft = paddingLeft
        val parentRight = right - left - paddingRight
        // Centres the two-line block in the space inside the padding. For example, height 100 with
        // padding 8 + 8 leaves 84; with content 60, the top is 8 + (84 - 60) / 2 = 20.
        val contentTop = paddingTop + (availableContentHeight - fullContentHeight) / 2
        var currentTop = contentTop
        // Adding what layoutChild returns moves currentTop down, so the follower count is placed
        // below the tag.
        currentTop += layoutChild(topicTextView, currentTop, parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
        currentTop += layoutChild(followerCountTextView, currentTop, parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
    }

    fun setItem(section: Section) {
        topicTextView.text = section.title?.decorateHashtag()
        // The title is set right away, while the count arrives through the subscription. The map
        // turns a missing followers metric into null, so setTextOrHide receives either a count
        // string or null.
        RxUtil.applySchedulers(section
                .getMetric(Metric.TYPE_FOLLOWERS)
                .map { metric ->
                    if (metric == null) null
                    else FeedItemTitles.getCountString(context, metric)
                })
                .subscribe { RxUtil.setTextOrHide(followerCountTextView, it) }
    }
}
