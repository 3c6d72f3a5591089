package flipboard.gui.section

import android.content.Context
import android.view.View
import flipboard.gui.section.item.AdItemView
import flipboard.model.Ad
import flipboard.service.Section

class AdSectionView(context: Context,
                    group: Group,
                    section: Section,
                    navFrom: String,
                    val ad: Ad
) : SectionGroupView(context, group, section, null, navFrom) {

    init {
        // Safe call, because headerView may be null.
        headerView?.visibility = View.GONE
        imagePage = true
    }

    /** The ad's view, bound to the placed ad by its builder, fills the page. */
    fun setAdItemView(adItemView: AdItemView) {
        addItem(adItemView)
    }
}
