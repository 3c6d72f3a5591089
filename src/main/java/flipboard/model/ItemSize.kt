package flipboard.model

import flipboard.collect.ModelObject

/** A size in dp, as the server gives it for ads (dfp_ad_sizes, an MRAID ad's size). */
class ItemSize(val width: Int = 0, val height: Int = 0) : ModelObject()
