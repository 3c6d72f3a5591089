/*
 * Wraps an OM SDK ad session so that each lifecycle call (start, loaded, impression, view
 * registration, finish) catches exceptions, reports them through OmidHelper.logger, and returns
 * null instead of Unit on failure. Subclasses only supply the session.
 */
package flipboard.ads

import android.view.View
import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

abstract class AdSessionWrapper {

    abstract val adSession: AdSession

    /**
     * Lazy because adSession is an abstract property that a subclass initialises after this
     * superclass constructor runs. The events object is built on the first notifyLoaded or
     * impression call.
     */
    private val adEvents by lazy {
        AdEvents.createAdEvents(adSession)
    }

    fun notifyLoaded(): Unit? = try {
        adEvents.loaded()
        Unit
    } catch (e: Exception) {
        OmidHelper.logger(e, null)
        null
    }

    fun registerView(view: View): Unit? = try {
        adSession.addFriendlyObstruction(view)
        Unit
    } catch (e: Exception) {
        OmidHelper.logger(e, null)
        null
    }

    fun impression(): Unit? = try {
        adEvents.impressionOccurred()
        Unit
    } catch (e: Exception) {
        OmidHelper.logger(e, null)
        null
    }

    fun start(): Unit? = try {
        adSession.start()
        Unit
    } catch (e: Exception) {
        OmidHelper.logger(e, null)
        null
    }

    open fun finish(): Unit? = try {
        adSession.finish()
        Unit
    } catch (e: Exception) {
        OmidHelper.logger(e, null)
        null
    }
}
