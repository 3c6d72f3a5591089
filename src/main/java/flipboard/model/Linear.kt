/*
 * Groups the optional media files, tracking events and click targets of one linear element.
 */
package flipboard.model

import flipboard.collect.ModelObject

class Linear(
    val MediaFiles: List<MediaFile>?,
    val TrackingEvents: TrackingEvents?,
    val VideoClicks: VideoClicks?
) : ModelObject() {
}
