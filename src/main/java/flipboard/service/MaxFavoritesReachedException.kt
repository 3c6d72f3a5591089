package flipboard.service

/** The home holds the most sections it may: no more can be added. */
class MaxFavoritesReachedException : Exception("The home has the most sections it may hold")
