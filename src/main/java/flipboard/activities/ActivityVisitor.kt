package flipboard.activities

/**
 * Visited with each activity of a type (see [FlipboardActivity.forEachActivityOfType]).
 */
interface ActivityVisitor<T> {
    fun visit(activity: T)
}
