package flipboard.gui.section

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import flipboard.app.R

/**
 * The small badge on an author's avatar that tells how the item reached the section: added to a
 * magazine, liked or tweeted.
 */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    enum class AttributionType(val iconRes: Int) {
        ADD(R.drawable.ic_attribution_add),
        LIKE(R.drawable.ic_attribution_like),
        TWEET(R.drawable.ic_attribution_tweet)
    }

    var attribution: AttributionType? = null
        set(value) {
            field = value
            if (value != null) {
                setImageResource(value.iconRes)
            } else {
                setImageDrawable(null)
            }
        }
}
