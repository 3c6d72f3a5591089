package flipboard.service

/**
 * Mutable counters, visible only within this file.
 */
private data class UpdateResults(var discoveredNewRevision: Int = 0, var foundNewUserId: Boolean = false)
