/*
 * Holds an optional VastAd as the top level of parsed VAST.
 */
package flipboard.model

import flipboard.collect.ModelObject

class Vast(val Ad: VastAd?) : ModelObject()
