// Stand-in for the OMID session configuration: who owns impressions and video events.
package com.iab.omid.library.flipboard.adsession

class AdSessionConfiguration private constructor(val impressionOwner: Owner, val videoEventsOwner: Owner) {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(impressionOwner: Owner, videoEventsOwner: Owner?): AdSessionConfiguration {
            require(impressionOwner != Owner.NONE) { "Impression owner is none" }
            return AdSessionConfiguration(impressionOwner, videoEventsOwner ?: Owner.NONE)
        }
    }
}
