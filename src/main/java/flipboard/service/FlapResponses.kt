package flipboard.service

import flipboard.collect.ModelObject
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine

/** The experiment groups the server runs for this user: experiment id to {group, client_test}. */
class ExperimentsResponse : ModelObject() {
    var success: Boolean = false
    var experiments: Map<String, Any?>? = null
}

/** A list of magazines: the user's own, or the community groups the user belongs to. */
class MagazineListResponse : ModelObject() {
    var success: Boolean = false
    var results: List<Magazine> = emptyList()
}

/** A list of users (as links to their profiles): the followers of a user. */
class UserListResponse : ModelObject() {
    var success: Boolean = false
    var items: List<FeedSectionLink> = emptyList()
}
