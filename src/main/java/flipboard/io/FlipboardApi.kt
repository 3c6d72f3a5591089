package flipboard.io

import flipboard.service.Section
import rx.Observable

/**
 * The home's sections as the screens ask for them: whether a section is on the home, adding and
 * removing it (through [FavoritesRepository]).
 */
object FlipboardApi {
    /** Fetches the home's sections from the server (after a sign-in). */
    @JvmStatic
    fun getApi(): Observable<List<Section>> = FavoritesRepository.refresh()

    /** The remote ids of the home's sections, in order. */
    @JvmStatic
    fun currentPages(): List<String> = FavoritesRepository.currentIds()

    @JvmStatic
    fun isOnHome(section: Section): Boolean = FavoritesRepository.isFavorite(section)

    /** Removes the sections from the home. */
    @JvmStatic
    fun sectionLinks(sections: List<Section>, navFrom: String?): Observable<List<Section>> =
            FavoritesRepository.removeFavorites(sections, navFrom)

    @JvmStatic
    fun addToHome(section: Section, navFrom: String?): Observable<List<Section>> = FavoritesRepository.addFavorite(section, navFrom)
}
