// Stand-in for OMID ad events: counts the loaded and impression events of its session.
package com.iab.omid.library.flipboard.adsession

class AdEvents private constructor(val adSession: AdSession) {
    var loadedCount: Int = 0
        private set
    var impressionCount: Int = 0
        private set

    /** Records that the ad loaded; the session must be started and not finished. */
    @Synchronized
    fun loaded() {
        checkActive()
        loadedCount++
    }

    /** Records an impression; the session must be started and not finished. */
    @Synchronized
    fun impressionOccurred() {
        checkActive()
        impressionCount++
    }

    private fun checkActive() {
        check(adSession.isStarted) { "AdSession is not started" }
        check(!adSession.isFinished) { "AdSession is finished" }
    }

    companion object {
        @JvmStatic
        fun createAdEvents(adSession: AdSession): AdEvents = AdEvents(adSession)
    }
}
