/*
 * Describes one media file by optional type and URI, with width and height defaulting to zero.
 */
package flipboard.model

import flipboard.collect.ModelObject

class MediaFile(val type: String?, val uri: String?, val width: Int = 0, val height: Int = 0) : ModelObject() {


}
