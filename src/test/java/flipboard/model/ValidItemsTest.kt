/*
 * Parses JSON into FeedItem with JsonParser and checks what toValidItem returns: the typed item
 * class and its fields, or null when a required field is missing or blank. The item helper gives
 * every fragment an id and a positive dateCreated. Each case therefore differs from a valid item
 * only in the fields its JSON adds, and the cases that need no id or a zero date write out their
 * JSON in full.
 */
package flipboard.model

import android.text.Spanned
import android.text.style.ClickableSpan
import flipboard.collect.JsonParser
import flipboard.service.FLAdManager
import flipboard.util.VideoUtil
import flipboard.util.buildByline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** FeedItem.toValidItem: which server items become which typed items, and which are dropped. */
@RunWith(RobolectricTestRunner::class)
class ValidItemsTest {

    /**
     * The fragment follows the fixed fields, e.g. "\"type\":\"status\",\"text\":\"hi\"" becomes an
     * object with id i1, the fixed date, type status and text hi.
     */
    private fun item(json: String): FeedItem = JsonParser.fromJson("{\"id\":\"i1\",\"dateCreated\":1700000000,$json}", FeedItem::class.java)

    @Test
    fun postsNeedTitleAndUrl_andWithSimilarItemsAreRoundups() {
        val post = item("\"type\":\"post\",\"title\":\"T\",\"sourceURL\":\"https://a.test/1\"").toValidItem()
        // A plain post is a PostItem but not a RoundupItem.
        assertTrue(post is PostItem && post !is RoundupItem)
        assertEquals("https://a.test/1", (post as PostItem).sourceUrl)
        // A non-empty similarItems list is what turns the same post into a roundup.
        assertTrue(item("\"type\":\"post\",\"title\":\"T\",\"sourceURL\":\"https://a.test/1\",\"similarItems\":[{\"type\":\"post\",\"id\":\"s\"}]")
                .toValidItem() is RoundupItem)
        // A title of one space counts as missing.
        assertNull(item("\"type\":\"post\",\"title\":\" \",\"sourceURL\":\"https://a.test/1\"").toValidItem())
        assertNull(item("\"type\":\"post\",\"title\":\"T\"").toValidItem())
        // Title and URL are present but there is no id, so an id is required too.
        assertNull(JsonParser.fromJson("{\"type\":\"post\",\"title\":\"T\",\"sourceURL\":\"u\"}", FeedItem::class.java).toValidItem())
    }

    @Test
    fun videosFromYoutubeNeedTheUrl_othersTheH264Url() {
        // A youtube domain needs only sourceURL.
        assertTrue(item("\"type\":\"video\",\"title\":\"V\",\"sourceDomain\":\"youtube.com\",\"sourceURL\":\"https://y.test/v\"").toValidItem() is VideoYoutubeItem)
        // Another domain without h264URL is dropped.
        assertNull(item("\"type\":\"video\",\"title\":\"V\",\"sourceDomain\":\"v.test\",\"sourceURL\":\"https://v.test/v\"").toValidItem())
        assertTrue(item("\"type\":\"video\",\"title\":\"V\",\"sourceURL\":\"https://v.test/v\",\"h264URL\":\"https://v.test/v.mp4\"").toValidItem() is VideoUrlItem)
    }

    @Test
    fun sectionItemsNeedALinkWithRemoteIdAndAFeedType() {
        val base = "\"type\":\"section\",\"title\":\"S\",\"section\":{\"feedType\":\"topic\"}"
        // The link's remoteid and the section's feedType become the item's fields.
        val link = item("$base,\"sectionLinks\":[{\"type\":\"link\",\"remoteid\":\"flipboard/topic/x\"}]").toValidItem() as SectionLinkItem
        assertEquals("flipboard/topic/x", link.sectionLink.remoteid)
        assertEquals("topic", link.feedType)
        // A link without a remoteid gives null.
        assertNull(item("$base,\"sectionLinks\":[{\"type\":\"link\"}]").toValidItem())
        // The item has a link but no section object, and so no feedType, which gives null.
        assertNull(item("\"type\":\"section\",\"title\":\"S\",\"sectionLinks\":[{\"type\":\"link\",\"remoteid\":\"r\"}]").toValidItem())
    }

    @Test
    fun groupsKeepValidChildren_andTakeTheCustomizedTitle() {
        val group = item("\"type\":\"group\",\"title\":\"G\",\"customizer\":{\"customizations\":{\"title\":\"Custom\"}}," +
                "\"items\":[{\"type\":\"post\",\"id\":\"c1\",\"title\":\"A\",\"sourceURL\":\"https://a.test/a\"},{\"type\":\"post\",\"id\":\"c2\"}]").toValidItem() as FranchiseItem
        // The customizer's title replaces the item's own title.
        assertEquals("Custom", group.title)
        // c2 has no title or URL, so it is dropped and only c1 stays.
        assertEquals(listOf("c1"), group.items.map { it.id })
        // A group without items gives null.
        assertNull(item("\"type\":\"group\",\"title\":\"G\"").toValidItem())
    }

    @Test
    fun statusNeedsText_unknownTypesNeedAUrl_andDatesMustBePositive() {
        // Text of spaces only counts as missing.
        assertNull(item("\"type\":\"status\",\"text\":\"  \"").toValidItem())
        assertEquals("hi", (item("\"type\":\"status\",\"text\":\"hi\"").toValidItem() as StatusItem).text)
        // An unknown type is kept as UnknownItem only when it has a URL.
        assertTrue(item("\"type\":\"audio\",\"sourceURL\":\"https://a.test/s\"").toValidItem() is UnknownItem)
        assertNull(item("\"type\":\"audio\"").toValidItem())
        val undated = JsonParser.fromJson("{\"id\":\"i\",\"type\":\"album\",\"sourceURL\":\"https://a.test/al\",\"dateCreated\":0}", FeedItem::class.java)
        // A zero date keeps the item valid but leaves its dateCreated null.
        assertNull(undated.toValidItem()!!.dateCreated)
    }

    @Test
    fun anAdOnAClickableItemWrapsIt_butNotOnAStatus() {
        val ad = JsonParser.fromJson("{\"ad_id\":\"ad1\"}", Ad::class.java)
        val post = item("\"type\":\"post\",\"title\":\"T\",\"sourceURL\":\"https://a.test/1\",\"clickValue\":\"cv\"")
        post.adHolder = FLAdManager.PlacedAd(ad)
        // An ad on a clickable post wraps it in NativeAdItem, which takes the post's clickValue.
        val wrapped = post.toValidItem() as NativeAdItem
        assertEquals("cv", wrapped.clickValue)
        assertTrue(wrapped.item is PostItem)
        val status = item("\"type\":\"status\",\"text\":\"hi\"")
        status.adHolder = FLAdManager.PlacedAd(ad)
        // A status with the same ad stays a plain StatusItem.
        assertTrue(status.toValidItem() is StatusItem)
    }

    @Test
    fun partialItemData_focusWithOneCoordinate_bylineLinkPlacedOutsideTheCaption_embedWithoutUrls() {
        // A focus hint with a single coordinate gives no focus at all.
        assertNull(JsonParser.fromJson("{\"original_hints\":\"focus-300\"}", Image::class.java).focus)
        // the link's place is in the item's own text, not in the shorter byline: its name is linked where it stands
        val author = item("\"type\":\"post\",\"sectionLinks\":[{\"type\":\"author\",\"feedType\":\"author\",\"title\":\"Ann\",\"referringTextLoc\":[40,3]}]")
        val byline = author.buildByline(RuntimeEnvironment.getApplication(), 0, null, true) {} as Spanned
        // The single clickable span must start where the name appears in the byline.
        assertEquals(byline.indexOf("Ann"), byline.getSpanStart(byline.getSpans(0, byline.length, ClickableSpan::class.java).single()))
        // An embed with no URLs at all is still classed as a web-view embed.
        assertEquals(VideoUtil.VideoType.EMBEDDED_WEBVIEW, VideoUtil.getVideoType(item("\"type\":\"video\",\"videoEmbedHTML\":\"<iframe></iframe>\"")))
    }
}
