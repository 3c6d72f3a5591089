// Stand-in for an OMID ad session: records its ad view, obstructions and start/finish in memory, measures nothing.
package com.iab.omid.library.flipboard.adsession

import android.view.View
import com.iab.omid.library.flipboard.Omid
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * start and finish only set flags; the OMID SDK also reports them to its measurement scripts.
 */
class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    val adSessionId: String = UUID.randomUUID().toString()

    private var adViewRef: WeakReference<View>? = null
    private val obstructions = mutableListOf<WeakReference<View>>()

    var isStarted: Boolean = false
        private set
    var isFinished: Boolean = false
        private set

    val adView: View?
        get() = adViewRef?.get()

    val friendlyObstructions: List<View>
        @Synchronized get() = obstructions.mapNotNull { it.get() }

    @Synchronized
    fun registerAdView(adView: View?) {
        if (isFinished) return
        adViewRef = adView?.let { WeakReference(it) }
    }

    @Synchronized
    fun addFriendlyObstruction(view: View?) {
        if (isFinished || view == null) return
        if (obstructions.none { it.get() === view }) {
            obstructions.add(WeakReference(view))
        }
    }

    /** Starts the session once; a finished session cannot start again. */
    @Synchronized
    fun start() {
        if (!isStarted && !isFinished) {
            isStarted = true
        }
    }

    @Synchronized
    fun finish() {
        if (!isFinished) {
            isFinished = true
            adViewRef = null
            obstructions.clear()
        }
    }

    companion object {
        /** Needs OMID to be active first. */
        @JvmStatic
        fun createAdSession(adSessionConfiguration: AdSessionConfiguration, adSessionContext: AdSessionContext): AdSession {
            check(Omid.isActive()) { "Method called before OMID activation" }
            return AdSession(adSessionConfiguration, adSessionContext)
        }
    }
}
