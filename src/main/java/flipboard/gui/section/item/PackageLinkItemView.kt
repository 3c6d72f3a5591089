/*
 * Shows a package card above an item action bar, in a vertical layout inflated from
 * package_link_item on a black background. bind fills both views only when section and item are
 * both non-null. getItem before such a bind throws, because feedItem is lateinit. Top padding
 * comes from whichever of setIsFullBleed or applyTopPadding ran last.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.resources.R
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.RxUtil

class PackageLinkItemView(context: Context) : LinearLayout(context), AdItem {
    private lateinit var feedItem: FeedItem

    init {
        LayoutInflater.from(context).inflate(R.layout.package_link_item, this)

        orientation = VERTICAL
    }

    /**
     * These property initializers run after the init block, so the inflated layout is already
     * present when they look up their views.
     */
    private val packageCard = findViewById<PackageCardView>(R.id.package_link_item_package_card)
    private val actionBar = findViewById<ItemActionBar>(R.id.package_link_item_action_bar)

    override fun bind(section: Section?, item: FeedItem?) {
        if (section != null && item != null) {
            feedItem = item

            setBackgroundColor(RxUtil.getColor(context, R.color.black))
            packageCard.setItem(item)

            actionBar.bind(section, item)
            // The action bar is switched to its inverted style after it is bound.
            actionBar.setInverted(true)
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): PackageLinkItemView {
        return this
    }

    /**
     * Only id 0 is wired, to the action bar's view for that id. Other ids are ignored.
     */
    override fun setItemClickListener(id: Int, listener: View.OnClickListener) {
        when (id) {
            0 -> {
                val actionView = actionBar.findActionView(id)
                actionView?.setOnClickListener(listener)
            }
        }
    }

    override fun isFullBleedSupported(): Boolean {
        return true
    }

    /**
     * Top padding equals the action bar height only when the view is full bleed and the action bar
     * is translucent. Otherwise it is 0, replacing any value set by applyTopPadding.
     */
    fun setIsFullBleed(isFullBleed: Boolean) {
        val height: Int
        if (isFullBleed) {
            if (FlipboardManager.instance.isTranslucentActionBar) {
                height = resources.getDimensionPixelSize(R.dimen.action_bar_height)
            } else {
                height = 0
            }
        } else {
            height = 0
        }
        setPadding(paddingLeft, height, paddingRight, paddingBottom)
    }

    /**
     * Returns true to report that the padding was applied.
     */
    override fun applyTopPadding(topPadding: Int): Boolean {
        setPadding(paddingLeft, topPadding, paddingRight, paddingBottom)
        return true
    }
}
