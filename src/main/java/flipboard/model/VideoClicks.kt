/*
 * Holds a VAST click-through URL and its click tracking URLs.
 */
package flipboard.model

import flipboard.collect.ModelObject

class VideoClicks(
    val ClickThrough: String?,
    val ClickTracking: List<String>?
) : ModelObject()
