package flipboard.util

/** The activity visitor, under the package some callers import. */
typealias ActivityVisitor<T> = flipboard.activities.ActivityVisitor<T>
