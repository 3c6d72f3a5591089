package flipboard.model

import flipboard.collect.ModelObject

/** The article behind an item: its canonical url and the partner that publishes it. */
class FeedArticle(val url: String? = null, val partnerID: String? = null) : ModelObject()
