/*
 * Wraps a gallery layout frame as an optional list of floats.
 */
package flipboard.model

import flipboard.collect.ModelObject

class GalleryCustomizations(val frame: List<Float>?) : ModelObject() {
}
