package flipboard.model

import flipboard.collect.ModelObject

/** One result of a section search: a topic, a profile, a magazine or another section. */
class SearchResultItem : ModelObject() {
    /** The section id as the JSON gives it (a string, or a number for some services). */
    var remoteid: Any? = null
    var feedType: String? = null
    var service: String? = null
    var title: String? = null
    var description: String? = null
    var imageURL: String? = null
    /** imageURL is the site's small icon rather than a picture of the section. */
    var isFavicon: Boolean = false
    /** How the account is verified, if it is (shown as a badge by the name). */
    var verifiedType: String? = null
    /** For a magazine: its author's name and a display of its counts ("1.2K followers"). */
    var magazineAuthor: String? = null
    var metricsDisplay: String? = null

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_MAGAZINE = "magazine"
    }
}
