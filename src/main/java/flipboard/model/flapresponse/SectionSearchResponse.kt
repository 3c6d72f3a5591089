package flipboard.model.flapresponse

import flipboard.model.SearchResultItem

/** The sections found for a search, best first. */
class SectionSearchResponse : FlipboardBaseResponse() {
    var searchResultItems: List<SearchResultItem> = emptyList()
}
