package flipboard.gui.section

import android.os.Parcel
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Where a page stands among the pages built from one franchise item: the franchise item, its
 * header title and link, and the page's index among that franchise's pages.
 */
class GroupInfo(@JvmField val item: FeedItem?) {
    @JvmField
    var title: String? = null
    /** Remote id of the section the franchise header links to. */
    @JvmField
    var remoteId: String? = null
    @JvmField
    var sectionTitle: String? = null
    @JvmField
    var pageIndex: Int = 0
    @JvmField
    var pageCount: Int = 1

    fun writeToParcel(dest: Parcel) {
        dest.writeString(item?.id)
        dest.writeString(title)
        dest.writeString(remoteId)
        dest.writeString(sectionTitle)
        dest.writeInt(pageIndex)
        dest.writeInt(pageCount)
    }

    companion object {
        fun readFromParcel(source: Parcel, section: Section?): GroupInfo {
            val itemId = source.readString()
            return GroupInfo(itemId?.let { section?.findItemById(it) }).apply {
                title = source.readString()
                remoteId = source.readString()
                sectionTitle = source.readString()
                pageIndex = source.readInt()
                pageCount = source.readInt()
            }
        }
    }
}
