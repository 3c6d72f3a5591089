package flipboard.model

import flipboard.collect.ModelObject

/** The ad server's answer to a query, impression, click or metric: the ads to show, if any. */
class FlintObject : ModelObject() {
    @JvmField var success: Boolean = false
    @JvmField var ads: List<Ad>? = null
    @JvmField var errormessage: String? = null
}
