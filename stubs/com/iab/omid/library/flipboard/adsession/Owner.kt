// Stand-in for the OMID Owner: who reports an ad session's events.
package com.iab.omid.library.flipboard.adsession

enum class Owner {
    NATIVE,
    JAVASCRIPT,
    NONE
}
