package flipboard.model

import flipboard.collect.ModelObject

/** The urls a video ad fires at each playback event (VAST tracking events). */
class Tracking(
        val start: List<String>? = null,
        val firstQuartile: List<String>? = null,
        val midpoint: List<String>? = null,
        val thirdQuartile: List<String>? = null,
        val complete: List<String>? = null,
        val pause: List<String>? = null,
        val fullscreen: List<String>? = null
) : ModelObject()
