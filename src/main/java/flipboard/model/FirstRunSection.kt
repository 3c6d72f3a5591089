package flipboard.model

/**
 * A section the first-run screens offer to follow. Two are equal when they stand for the same
 * section (same remote id), so a picked one is found again in a fresh config.
 */
class FirstRunSection : ContentDrawerListItemSection() {
    override fun equals(other: Any?): Boolean {
        return other === this || other is FirstRunSection && remoteIdString != null && remoteIdString == other.remoteIdString
    }

    override fun hashCode(): Int = remoteIdString?.hashCode() ?: 0
}
