package flipboard.service

import flipboard.model.FeedItem

/**
 * The items one feed request has gathered for a section, and whether all of them are new to it.
 */
class UpdateResults(val items: MutableList<FeedItem>, var allItemsNew: Boolean)
