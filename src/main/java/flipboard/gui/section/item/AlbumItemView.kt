/*
 * Extends the basic item view for albums. After the base view shows the title, text and image, it
 * rebuilds a row of up to four pictures from the album's sub-items. It then binds the attribution
 * row when a section is known.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.AttributionTablet
import flipboard.model.FeedItem

/**
 * Album item: its title, a row of its first pictures and the attribution row.
 */
class AlbumItemView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    override fun showItem(item: FeedItem) {
        super.showItem(item)
        val row = findViewById<ViewGroup>(R.id.album_images)
        row.removeAllViews()
        // Sub-items without an image are dropped before the cut, so six sub-items of which two
        // lack images still give four pictures.
        val images = item.items.orEmpty().mapNotNull { it.availableImage }.take(MAX_IMAGES)
        for (image in images) {
            val imageView = FLMediaView(context)
            row.addView(imageView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            showImage(imageView, image)
        }
        val section = section ?: return
        findViewById<AttributionTablet>(R.id.attribution)?.bind(section, item)
    }

    companion object {
        private const val MAX_IMAGES = 4
    }
}
