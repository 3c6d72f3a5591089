/*
 * Shows a topic's title as a centered, single-line tag whose background and text color come from
 * resources, and opens that topic's section when tapped once bound. Every constructor calls setUp,
 * so the styling applies however the view is inflated or created, and pressing can scale it when
 * touch scaling is on.
 */
package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.Gravity
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.res.R
import flipboard.service.Section

/**
 * A topic shown as a tag; selected tags are highlighted (the topic picker).
 */
class TopicTagView : AppCompatTextView {
    constructor(context: Context) : super(context) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setUp()
    }

    var topicText: CharSequence?
        get() = text
        set(value) {
            text = value
        }

    /** When on, the tag shrinks a little while pressed. */
    var isTouchScalingEnabled = false

    /**
     * super runs first so the pressed state is stored before the animation; each change animates
     * over 100 ms, to 0.95 on press and back to 1 on release.
     */
    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if (isTouchScalingEnabled) {
            val scale = if (pressed) 0.95f else 1f
            animate().scaleX(scale).scaleY(scale).setDuration(100).start()
        }
    }

    private fun setUp() {
        gravity = Gravity.CENTER
        setSingleLine(true)
        setBackgroundResource(R.drawable.topic_tag_background)
        // A color state list, so the text color can change with the view's state.
        setTextColor(resources.getColorStateList(R.color.topic_tag_text, context.theme))
    }

    /** Shows the item's topic; a tap opens the topic's section. */
    fun bind(section: Section?, item: FeedItem, topicLink: FeedSectionLink) {
        topicText = topicLink.title
        setOnClickListener {
            // Each bind replaces the previous click listener, so a reused view opens only the
            // topic it was bound to last; "topic_tag" is passed along with the launch.
            SectionNavigator.forSectionLink(topicLink, null, section).launchSection(context, "topic_tag")
        }
    }
}
