package flipboard.io

import flipboard.event.EventBus
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import rx.schedulers.Schedulers

/**
 * The signed-in user's profile data (the magazines), fetched from the server and kept for a
 * while. Tells of changes on [eventBus]: Updated after a fetch, Other when a magazine changed
 * on the client.
 */
object UserDataCache {
    /** How long a fetched profile stays fresh. */
    const val MAX_AGE_MILLIS = 10 * 60 * 1000L

    sealed class Event(val magazineId: String?) {
        class Updated(magazineId: String?) : Event(magazineId)
        class Other(magazineId: String?) : Event(magazineId)
    }

    @JvmField
    val eventBus = EventBus<Event>()

    @Volatile
    private var fetchedAt = 0L
    @Volatile
    private var fetching = false

    /** Not fetched, or fetched longer ago than [MAX_AGE_MILLIS]. */
    @JvmStatic
    fun isExpired(now: Long): Boolean = now - fetchedAt > MAX_AGE_MILLIS

    /** The user's magazines. */
    @JvmStatic
    fun getMagazines(): List<Magazine> = FlipboardManager.getInstance().user.magazines

    /**
     * Fetches the user's magazines; when done, Updated is posted with the magazine to show
     * (may be null).
     */
    @JvmStatic
    fun refresh(magazineId: String?) {
        val manager = FlipboardManager.getInstance()
        if (fetching || manager.user.isAnonymous()) {
            return
        }
        fetching = true
        manager.flapClient.api.getMagazines()
                .subscribeOn(Schedulers.io())
                .doOnTerminate { fetching = false }
                .subscribe({ response ->
                    if (response != null && response.success) {
                        fetchedAt = System.currentTimeMillis()
                        manager.user.setMagazines(response.results)
                        eventBus.post(Event.Updated(magazineId))
                    }
                }, { e -> manager.log.warn("profile refresh failed: %s", e.message ?: "") })
    }

    /** A magazine changed on the client: listeners reload it. */
    @JvmStatic
    fun onMagazineChanged(magazineId: String?) {
        fetchedAt = 0
        eventBus.post(Event.Other(magazineId))
    }

    /** Forgets the fetch time (sign-out). */
    @JvmStatic
    fun clear() {
        fetchedAt = 0
    }
}
