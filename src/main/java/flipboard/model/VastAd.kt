/*
 * Holds one VAST ad's creatives and impression tracking URLs, both nullable.
 */
package flipboard.model

import flipboard.collect.ModelObject

class VastAd(val Creatives: List<Creative>?, val Impression: List<String>?) :
    ModelObject()
