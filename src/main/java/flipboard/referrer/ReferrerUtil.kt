package flipboard.referrer

import flipboard.model.ValidClickableItem
import flipboard.service.ConfigManager
import flipboard.toolbox.Format
import flipboard.toolbox.HttpUtil

/** Helper functions for building referrers. */
object ReferrerUtil {
    /** Return URL referrer.  */
    @JvmStatic
    fun buildRefererForUrl(url: String): String {
        return Format.format(ConfigManager.getConfig().WebViewRefererString, HttpUtil.escapeURL(url))
    }

    /** Return referrer for the given clickable item.  */
    @JvmStatic
    fun buildReferer(item: ValidClickableItem): String {
        // An item's own referrer wins; only when it is null is one built from its escaped source
        // URL.
        return item.legacyItem.referrer ?: buildRefererForUrl(item.sourceUrl)
    }
}
