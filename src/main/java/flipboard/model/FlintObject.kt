package flipboard.model

import flipboard.collect.ModelObject

/** The ad server's answer to a query, impression, click or metric: the ads to show, if any. */
class FlintObject : ModelObject() {
    var success: Boolean = false
    var ads: List<Ad>? = null
    var errormessage: String? = null
}
