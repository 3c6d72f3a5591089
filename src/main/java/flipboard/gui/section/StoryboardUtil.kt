package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.isValidItem

/**
 * Storyboards are group items shown as one page whose stories the user swipes through.
 */
object StoryboardUtil {

    /**
     * Readies a storyboard's stories for its page: only valid single stories are kept (nested
     * groups cannot be swiped through), and each knows the storyboard as its group.
     */
    @JvmStatic
    fun prepare(storyboard: FeedItem) {
        val stories = storyboard.items ?: return
        storyboard.items = stories.filter { !it.isGroup() && isValidItem(it) }
        storyboard.items?.forEach { it.parentGroup = storyboard }
    }
}
