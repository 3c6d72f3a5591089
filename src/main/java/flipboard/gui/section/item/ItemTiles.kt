package flipboard.gui.section.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.toolbox.setTextOrHide
import flipboard.util.ActivityUtils
import flipboard.util.ImageLoader
import flipboard.util.ViewUtil

/**
 * Small tiles (picture and title) for the items that a pagebox or a storyboard holds.
 */
internal object ItemTiles {
    /**
     * A tile for item, tagged with it; a tap calls onClick, or opens the item when there is none.
     */
    fun create(parent: ViewGroup, item: FeedItem, onClick: View.OnClickListener? = null): View {
        val tile = LayoutInflater.from(parent.context).inflate(R.layout.item_tile, parent, false)
        tile.findViewById<TextView>(R.id.item_title).setTextOrHide(item.section?.title ?: item.strippedTitle)
        val imageView = tile.findViewById<FLMediaView>(R.id.item_image)
        val image = item.section?.tileImage ?: item.availableImage
        if (image == null) {
            imageView.visibility = View.GONE
        } else {
            ImageLoader.with(parent.context).load(image).into(imageView)
        }
        tile.tag = item
        tile.setOnClickListener(onClick ?: View.OnClickListener { ActivityUtils.launchItem(ViewUtil.getActivity(it), item, "layout") })
        return tile
    }
}
