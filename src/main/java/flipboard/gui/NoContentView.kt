/*
 * Stacks a spinner and a message, centred in a vertical layout, and setLoading shows exactly one
 * of the two. The message is generic when the section title is missing or blank; otherwise a
 * formatted string names the section. Both setSection and setLoading rebuild the text, so they may
 * be called in either order.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.res.R
import flipboard.service.Section

/**
 * Shown in place of a section's pages: a spinner while they load, else a "nothing here" message.
 */
class NoContentView : LinearLayout {
    private val busyView: FLBusyView
    private val messageView: TextView
    /**
     * Only the title is kept from the section.
     */
    private var sectionTitle: String? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        busyView = FLBusyView(context)
        addView(busyView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        messageView = TextView(context)
        messageView.gravity = Gravity.CENTER
        addView(messageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The view starts not loading, so the generic message shows until setSection or setLoading
        // is called.
        setLoading(false)
    }

    fun setSection(section: Section?) {
        sectionTitle = section?.title
        updateMessage()
    }

    fun setLoading(loading: Boolean) {
        // GONE rather than INVISIBLE means the hidden view takes no room and the visible one stays
        // centred.
        busyView.visibility = if (loading) View.VISIBLE else View.GONE
        messageView.visibility = if (loading) View.GONE else View.VISIBLE
        updateMessage()
    }

    private fun updateMessage() {
        val title = sectionTitle
        // A blank title counts as missing; for example, a title of spaces gives the generic
        // message.
        messageView.text = if (title.isNullOrBlank()) context.getString(R.string.no_content_message)
        else context.getString(R.string.no_content_in_section_format, title)
    }
}
