package flipboard.model

import flipboard.collect.ModelObject

/**
 * A link from an item to a section: its author, topic, magazine, community or the page itself.
 * type tells which ("author", "topic", "magazine", "community", "link", "moreStories",
 * "subsection"); feedType is the linked section's feed type.
 */
class FeedSectionLink : ModelObject() {
    var type: String? = null
    var linkType: String? = null
    var feedType: String? = null
    var remoteid: String? = null
    var title: String? = null
    var description: String? = null
    var shortSummary: String? = null
    var service: String? = null
    var username: String? = null
    var userID: String? = null
    var sourceURL: String? = null
    var imageURL: String? = null
    var image: Image? = null
    var topicTag: String? = null
    /** The text that refers to the link inside the item's text, and where it starts. */
    var referringText: String? = null
    var referringTextLoc: List<Int>? = null

    fun isType(type: String): Boolean = type == this.type
}
