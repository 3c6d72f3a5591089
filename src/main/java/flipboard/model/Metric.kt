/*
 * Models a typed metric with a string value, an optional display name and a raw integer count. The
 * value starts as "0", and displayName and raw can only be set inside the class.
 */
package flipboard.model

import flipboard.collect.ModelObject

class Metric(public val type: String) : ModelObject() {
    public val value: String = "0"
    public var displayName: String? = null
        private set
    var raw: Int = 0
        private set

    /**
     * Only TYPE_READERS is a compile-time constant; the other type names are mutable JvmField
     * statics that Java callers read as plain fields.
     */
    companion object {

        @JvmField
        var TYPE_MAGAZINE_COUNT = "magazineCount"
        @JvmField
        var TYPE_GROUPS_COUNT = "groupCount"
        @JvmField
        var TYPE_CONTRIBUTORS = "contributors"
        @JvmField
        var TYPE_FOLLOWERS = "follower"
        @JvmField
        var TYPE_FAVORITE = "favorite"
        @JvmField
        var TYPE_FOLLOWING = "follow"
        @JvmField
        var TYPE_ARTICLES = "articles"

        const val TYPE_READERS = "readers"
    }
}
