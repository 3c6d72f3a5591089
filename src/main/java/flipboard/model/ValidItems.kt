/*
 * Turns a raw FeedItem into a typed ValidItem, or null when a field that the chosen type requires
 * is missing. The type string picks the class. Every branch first builds a shared ItemCore, then
 * adds its own fields. Clickable results are wrapped in NativeAdItem when the feed item carries a
 * flint ad. Group and post items convert their nested items through toValidItem, so the same rules
 * apply again to those children.
 */
package flipboard.model

import flipboard.util.ErrorReporter

/**
 * Stored in ItemCore whenever the feed item has no contentQuality.
 */
private const val CONTENT_QUALITY_DEFAULT = "default"

fun FeedItem.toValidItem(): ValidItem? {
    val flintAd = getFlintAd()
    // Without a valid core the whole item is dropped, even when an ad is present.
    val core = toValidItemIgnoringAds() ?: return null
    // A flint ad on a non-clickable item is ignored, and the plain core is returned.
    if (flintAd != null && core is ValidClickableItem) {
        return NativeAdItem(core, flintAd, clickValue, clickTrackingUrls ?: listOf())
    }
    return core
}

/**
 * Each `return null` inside an inline `let` returns from this whole function, so one missing
 * required field drops the item.
 */
private fun FeedItem.toValidItemIgnoringAds(): ValidItem? {
    return when (type) {
        "section" -> getValidCore()?.let {
            // A missing sourceURL falls back to a fixed default URL. The item also needs a title,
            // a detailSectionLink with a non-null remoteid and a section feedType.
            SectionLinkItem(it, sourceURL ?: "https://feeds.example", title
                    ?: return null, detailSectionLink?.takeIf { it.remoteid != null }
                    ?: return null, section?.feedType ?: return null, section?.tileImage, getAuthor())
        }

        "sectionCover" -> getValidCore()?.let {
            SectionCoverItem(it, title ?: return null, section?.tileImage?.takeIf { it.hasValidUrl() }, description, getAuthor())
        }

        "video" -> when {
            // This is an exact match, so a subdomain host takes the else branch, which also
            // requires h264URL.
            sourceDomain == "youtube.com" -> getValidCore()?.let {
                VideoYoutubeItem(it, title ?: return null, posterImage, getAuthor(), sourceURL
                        ?: return null)
            }

            else -> getValidCore()?.let {
                VideoUrlItem(it, sourceURL ?: return null, title ?: return null, posterImage, getAuthor(), h264URL
                        ?: return null)
            }
        }

        "post" -> {
            // A null or empty similarItems makes a PostItem instead.
            if (similarItems?.isNotEmpty() == true) {
                getValidCore()?.let {
                    val url = sourceURL ?: return null
                    RoundupItem(it, getAuthor(), getPostItemCore() ?: return null, url)
                }
            } else {
                getValidCore()?.let {
                    PostItem(it, sourceURL ?: return null, getAuthor(), getPostItemCore()
                            ?: return null)
                }
            }
        }
        "album" -> getValidCore()?.let {
            AlbumItem(it, sourceURL ?: return null)
        }
        "status" -> getValidCore()?.let {
            // Text made only of whitespace counts as missing, but sourceURL may be null here.
            StatusItem(it, sourceURL, text?.takeIf { it.isNotBlank() } ?: return null, sectionLinks
                    ?: listOf(), getAuthor(), getStyle())
        }
        "image" -> getValidCore()?.let {
            ImageItem(it, sourceURL ?: return null, adMetricValues)
        }
        "group" -> getValidCore()?.let {
            // A customizer title overrides the item title. Children that fail conversion are
            // dropped, so an empty list is still accepted.
            FranchiseItem(it, customizer?.customizations?.title ?: title ?: return null, items?.mapNotNull { it.toValidItem() }
                    ?: return null, customizer?.customizations?.itemRenderHints?.numbered == true, customizer?.customizations?.text
                    ?: description, getStyle())
        }
        else -> getValidCore()?.let {
                // The item is still kept, and every conversion of an unknown type reports again.
                UnknownItem(it, sourceURL ?: return null).also {
                    ErrorReporter.report(IllegalArgumentException("Trying to convert unknown item type: $type"), null)
                }
            }
    }
}

private fun FeedItem.getValidCore(): ItemCore? {
    // A dateCreated of zero or less is stored as null.
    return ItemCore(id ?: return null, this, service, dateCreated.takeIf { it > 0 },
            contentQuality ?: CONTENT_QUALITY_DEFAULT, getDisplaySize())
}

private fun FeedItem.getAuthor(): AuthorCore {
    return AuthorCore(authorDisplayName, authorSectionLink, authorImage, authorUsername)
}

private fun FeedItem.getPostItemCore(): PostItemCore? {
    val inlineImages = inlineItems?.filter { it.isImage() }?.mapNotNull { it.image }.orEmpty()
    // inlineImage comes first, then inline image items; for example one cover plus two inline
    // images gives three images.
    val mainImage = listOfNotNull(inlineImage) + inlineImages
    // The image list becomes null when empty. Videos come from inline items converted recursively,
    // keeping only VideoItem results.
    return PostItemCore(title?.takeIf { it.isNotBlank() } ?: return null,
            getStrippedExcerptText(), sourceAMPURL, mainImage.takeIf { it.isNotEmpty() },
            inlineItems?.filter { it.isVideo() }?.mapNotNull { it.toValidItem() }?.filterIsInstance<VideoItem>())
}

private fun FeedItem.getDisplaySize() = customizer?.customizations?.itemRenderHints?.size

private fun FeedItem.getStyle() = customizer?.customizations?.itemRenderHints?.style
