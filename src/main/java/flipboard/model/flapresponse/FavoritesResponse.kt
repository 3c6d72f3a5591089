package flipboard.model.flapresponse

import flipboard.model.TocSection

/**
 * The sections on the user's home carousel, in order, at a revision of the list; the revision is
 * sent back to fetch only newer lists.
 */
class FavoritesResponse : FlipboardBaseResponse() {
    var revision: Int = 0
    var favorites: List<TocSection> = emptyList()
}
