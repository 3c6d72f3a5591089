/*
 * Decides whether a feed item's image may be saved: the item's and its image's save flags must
 * both be true, the item needs a source URL, and that URL's host must not be on the remote domain
 * blacklist.
 */
package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.AppSettings
import okhttp3.HttpUrl

object ImageSaveChecker {
    fun canSaveImage(item: FeedItem): Boolean {
        val availableImage = item.availableImage
        var isPhotoSaveable = item.canSaveImage && availableImage != null && availableImage.canSaveImage
        val sourceUrl = item.sourceURL
        // No source URL means no save even when both flags allow it; an unparsable URL gives no
        // host and skips only the blacklist check.
        if (sourceUrl != null) {
            val domain = HttpUrl.parse(sourceUrl)?.host()
            val domainBlacklist = AppSettings.getSettings().PhotoSaveDomainBlacklist

            if (domain != null && domainBlacklist != null) {
                val host = domain.lowercase()
                for (blockedDomain in domainBlacklist) {
                    if (host.removePrefix("www.") == blockedDomain.lowercase().removePrefix("www.")) {
                        isPhotoSaveable = false
                        break
                    }
                }
            }
            return isPhotoSaveable
        }
        return false
    }
}
