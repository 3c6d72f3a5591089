package flipboard.io

/** Counts of the home's favorites, for reports. */
object FavoritesManager {
    @JvmStatic
    fun favoriteCount(): Int = FavoritesRepository.count()
}
