package flipboard.io

import flipboard.collect.JsonParser
import flipboard.event.EventBus
import flipboard.model.TocSection
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import rx.Observable

/**
 * The sections on the user's home carousel (the favorites), in order. The server keeps the list
 * at a revision; the last list received is kept in the settings, so the home shows at once.
 */
object FavoritesRepository {
    /** The most sections the home holds. */
    const val MAX_FAVORITES = 60
    /** The server's error code for a full home. */
    const val ERROR_MAX_FAVORITES = 1118
    private const val FAVORITES_KEY = "favorites_list"
    private const val REVISION_KEY = "favorites_revision"

    /** Changes of the list: a section added (by remote id), or the list changed. */
    sealed class Event {
        class Added(val remoteId: String?) : Event()
        class Removed(val remoteId: String?) : Event()
        class Changed : Event()
    }

    @JvmField
    val eventBus = EventBus<Event>()

    @Volatile
    private var cached: List<TocSection>? = null

    private val prefs
        get() = FlipboardManager.getInstance().sharedPrefs

    /** The revision of the kept list (0 when none). */
    @JvmStatic
    fun getRevision(): Int = prefs.getInt(REVISION_KEY, 0)

    private fun storedList(): List<TocSection>? {
        cached?.let { return it }
        val json = prefs.getString(FAVORITES_KEY, null) ?: return null
        val list = JsonParser.fromJson(json, Array<TocSection>::class.java)?.toList()
        cached = list
        return list
    }

    private fun store(list: List<TocSection>, revision: Int) {
        cached = list
        prefs.edit().putString(FAVORITES_KEY, JsonParser.toJson(list)).putInt(REVISION_KEY, revision).apply()
    }

    /** The user's section for each entry (registered with the user when new). */
    private fun toSections(list: List<TocSection>): List<Section> {
        val user = FlipboardManager.getInstance().user
        return list.filter { it.remoteid != null }.map { toc ->
            user.findSection(toc.remoteid) ?: Section(toc).also { user.addSection(it) }
        }
    }

    /** The ids of the kept list. */
    @JvmStatic
    fun currentIds(): List<String> = storedList()?.mapNotNull { it.remoteid } ?: emptyList()

    /** The number of sections in the kept list. */
    @JvmStatic
    fun count(): Int = storedList()?.size ?: 0

    @JvmStatic
    fun isFavorite(section: Section): Boolean = currentIds().contains(section.remoteId)

    /** The favorites: the kept list, or the server's when none is kept yet. */
    @JvmStatic
    fun getFavorites(): Observable<List<Section>> {
        val stored = storedList()
        return if (stored != null) {
            Observable.fromCallable { toSections(stored) }
        } else {
            refresh()
        }
    }

    /** Fetches the list from the server. */
    @JvmStatic
    fun refresh(): Observable<List<Section>> {
        val api = FlipboardManager.getInstance().flapClient.api
        return handleFavoritesResponse(api.getFavorites(0, System.currentTimeMillis() / 1000))
    }

    /**
     * Keeps the list of a server answer when it is newer than the kept one (and tells the
     * listeners); emits the favorites as sections.
     */
    @JvmStatic
    fun handleFavoritesResponse(response: Observable<FavoritesResponse>): Observable<List<Section>> {
        return response.map { answer ->
            if (answer == null || !answer.success) {
                if (answer?.errorcode == ERROR_MAX_FAVORITES) throw MaxFavoritesReachedException()
                throw IllegalStateException(answer?.errormessage ?: "favorites request failed")
            }
            val stored = storedList()
            if (stored == null || answer.revision >= getRevision()) {
                val changed = stored == null || stored.map { it.remoteid } != answer.favorites.map { it.remoteid }
                store(answer.favorites, answer.revision)
                if (changed) {
                    eventBus.post(Event.Changed())
                }
            }
            toSections(storedList() ?: answer.favorites)
        }
    }

    /** Adds the section to the end of the home; fails with [MaxFavoritesReachedException] when full. */
    @JvmStatic
    fun addFavorite(section: Section, navFrom: String?): Observable<List<Section>> {
        if (count() >= MAX_FAVORITES) {
            return Observable.error(MaxFavoritesReachedException())
        }
        val api = FlipboardManager.getInstance().flapClient.api
        val request = api.addFavorite(section.remoteId, section.title, section.feedType, -1, navFrom)
        return handleFavoritesResponse(request).doOnNext { eventBus.post(Event.Added(section.remoteId)) }
    }

    /** Removes the sections from the home. */
    @JvmStatic
    fun removeFavorites(sections: List<Section>, navFrom: String?): Observable<List<Section>> {
        val api = FlipboardManager.getInstance().flapClient.api
        return Observable.from(sections)
                .concatMap { section -> handleFavoritesResponse(api.removeFavorite(section.remoteId)).doOnNext { eventBus.post(Event.Removed(section.remoteId)) } }
                .last()
    }

    /** Saves a new order (and selection) of the home. */
    @JvmStatic
    fun saveFavorites(sections: List<Section>, navFrom: String?): Observable<List<Section>> {
        val api = FlipboardManager.getInstance().flapClient.api
        return handleFavoritesResponse(api.saveFavorites(sections.map { it.remoteId }, navFrom))
    }

    /** Forgets the kept list (sign-out); the home reloads the signed-out user's own. */
    @JvmStatic
    fun clear() {
        cached = null
        prefs.edit().remove(FAVORITES_KEY).remove(REVISION_KEY).apply()
        eventBus.post(Event.Changed())
    }
}
