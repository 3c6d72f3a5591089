package flipboard.util

import flipboard.collect.JsonParser
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which items may stand beside an ad: the ad's unsafe words (by the item's language) and domains. */
@RunWith(RobolectricTestRunner::class)
class BrandSafetyTest {
    private val keys = JsonParser.fromJson(
        """{"domains":["unsafe.example"],"keywords":{"en":["explosion","bad deal"],"fr":[]}}""", BrandSafetyKeys::class.java)

    private fun item(id: String?, title: String, language: String? = null, url: String = "https://news.example/$id") =
        FeedItem().apply { this.id = id; this.title = title; this.language = language; sourceURL = url }

    @Test
    fun itemsWithAndWithoutUnsafeWords() {
        val ad = Ad()
        fun safe(item: FeedItem) = BrandSafety.isBrandSafe(item, ad, keys)
        assertEquals(true, safe(item("a", "A quiet day at the lake")))
        assertEquals(false, safe(item("b", "Explosion at the plant")))
        assertEquals(false, safe(item("c", "Why it was a BAD DEAL", "en,fr")))
        // a language with an empty word list, or none at all, blocks no words
        assertEquals(true, safe(item("d", "explosion de joie", "fr")))
        assertEquals(true, safe(item("e", "explosion", "de")))
        // no language counts as English
        assertEquals(false, safe(item("f", "explosion")))
        assertEquals(false, safe(item("g", "A quiet day", url = "https://www.unsafe.example/story")))
        assertEquals(false, safe(item(null, "A quiet day")))
    }
}
