package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A button that says whether the user follows its section ("Follow" / "Following").
 */
class FollowButton : FLButton {
    /** Where the button is shown, for usage events. */
    var from: String? = null

    var section: Section? = null
        set(value) {
            field = value
            refresh()
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Updates the label to the user's current follow state. */
    fun refresh() {
        val remoteId = section?.meta?.remoteid
        val following = remoteId != null && FlipboardManager.instance.user.getSectionById(remoteId) != null
        isSelected = following
        setText(if (following) R.string.following_button else R.string.follow_button)
    }
}
