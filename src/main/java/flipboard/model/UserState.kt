package flipboard.model

import flipboard.collect.ModelObject

/**
 * The user's state as synced with the server: the sections the user follows and the authors the
 * user has muted, at a revision.
 */
class UserState : ModelObject() {
    var success: Boolean = false
    var errormessage: String? = null
    var state: State? = null

    class State : ModelObject() {
        var revision: Int = 0
        var data: Data? = null
    }

    class Data : ModelObject() {
        var tocSections: MutableList<TocSection> = mutableListOf()
        var mutedAuthors: MutableList<MutedAuthor> = mutableListOf()
    }

    /** An author whose items the user does not want to see. */
    class MutedAuthor : ModelObject() {
        var serviceName: String? = null
        var authorID: String? = null
        var authorUsername: String? = null
        var authorDisplayName: String? = null

        override fun equals(other: Any?): Boolean {
            return other === this || other is MutedAuthor && serviceName == other.serviceName && authorID == other.authorID
        }

        override fun hashCode(): Int = (serviceName?.hashCode() ?: 0) * 31 + (authorID?.hashCode() ?: 0)
    }
}
