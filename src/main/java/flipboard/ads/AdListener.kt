package flipboard.ads

/**
 * Told how far a video ad has played, as its quartile metrics are reported.
 */
interface AdListener {
    /** Playback started: the ad's length in seconds and the device volume (0..1). */
    fun onStart(duration: Float, volume: Float)

    fun onImpression()

    fun onFirstQuartile()

    fun onMidpoint()

    fun onThirdQuartile()

    fun onComplete()

    /** The user tapped to see the ad full size. */
    fun onTapToExpand()
}
