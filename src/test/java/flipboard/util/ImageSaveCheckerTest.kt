/*
 * Builds feed items with chosen source URLs and save flags and checks the checker's answer once
 * the remote settings have filled the blocked-domain list.
 */
package flipboard.util

import flipboard.app.CoreInitializer
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AppSettings
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which images may be saved: the item's and image's flags and the remote list of domains that forbid it. */
@RunWith(RobolectricTestRunner::class)
class ImageSaveCheckerTest {
    /**
     * Every helper item has an image, so only the URL and the two flags vary.
     */
    private fun item(url: String?, itemAllows: Boolean = true, imageAllows: Boolean = true) = FeedItem().apply {
        sourceURL = url
        canSaveImage = itemAllows
        image = Image(largeURL = "https://img.example/a.png").apply { canSaveImage = imageAllows }
    }

    @Test
    fun domainsOnTheListAndFlagsForbidSaving() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        // the list comes with the remote settings (config.json): noimages.example
        TestServer.waitUntil { AppSettings.getSettings().PhotoSaveDomainBlacklist.isNotEmpty() }
        fun canSave(item: FeedItem) = ImageSaveChecker.canSaveImage(item)
        assertEquals(true, canSave(item("https://news.example/story")))
        assertEquals(false, canSave(item("https://noimages.example/story")))
        // A subdomain and different letter case still match the listed domain.
        assertEquals(false, canSave(item("https://www.NoImages.example/story")))
        // A host that only ends with the same letters is not on the list.
        assertEquals(true, canSave(item("https://notnoimages.example/story")))
        assertEquals(false, canSave(item("https://news.example/story", itemAllows = false)))
        assertEquals(false, canSave(item("https://news.example/story", imageAllows = false)))
        // No source URL at all forbids saving.
        assertEquals(false, canSave(item(null)))
        // Built without the helper: no image and default flags, so saving is refused.
        assertEquals(false, canSave(FeedItem().apply { sourceURL = "https://news.example/story" }))
    }
}
