package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.util.ViewUtil

/**
 * The bar under an item: who brought the item into the section, and the item's actions (flip it
 * into a magazine, more in the overflow menu).
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        LinearLayout(context, attrs, defStyleAttr), AttributionBindable {

    private val attribution: ItemActionBarAttribution by bindView(R.id.item_action_bar_attribution)
    private val flipButton: ImageView by bindView(R.id.item_action_bar_flip)
    private val overflowButton: ImageView by bindView(R.id.item_action_bar_overflow)

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.item_action_bar, this)
    }

    override fun bind(section: Section, item: FeedItem) {
        attribution.item = item
        attribution.section = section
        // The people whose likes or adds brought the item in, else the item's own author.
        val aggregated = item.referredByItems?.takeIf { it.isNotEmpty() } ?: listOf(item.primaryItem)
        attribution.avatarView.setAvatars(ItemActionBarAttribution.getAuthorAvatars(aggregated))
        attribution.setBadge(aggregated.first())
        attribution.titleView.text = attribution.buildAttributionText(aggregated)
        attribution.subtitleView.text = attribution.buildSubtitle(aggregated)
        attribution.setOnClickListener(ItemActionBarAttribution.AuthorClickListener(attribution, aggregated))
        overflowButton.setOnClickListener {
            ItemActionMenus.showItemOverflowMenu(ViewUtil.getActivity(this), overflowButton, item, section)
        }
    }

    override fun setInverted(inverted: Boolean) {
        attribution.inverted = inverted
        val tint = RxUtil.getColor(context, if (inverted) R.color.white else R.color.true_black)
        flipButton.setColorFilter(tint)
        overflowButton.setColorFilter(tint)
    }

    /** The view of an action: 0 the flip button, 1 the overflow button. */
    fun findActionView(index: Int): View? = when (index) {
        0 -> flipButton
        1 -> overflowButton
        else -> null
    }
}
