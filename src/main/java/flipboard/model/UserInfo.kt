package flipboard.model

import flipboard.collect.ModelObject

/**
 * The server's answer about a user: to a login or sign-up (success, error, the user's accounts and
 * magazines) or in a feed's "userMetadata" item. A sign-up answer may carry the user in userInfo.
 */
class UserInfo : ModelObject() {
    var success: Boolean = false
    var errorcode: Int = 0
    var errormessage: String? = null
    var userid: Int = 0
    var hasToc: Boolean = false
    var myServices: List<UserService>? = null
    var myReadLaterServices: List<UserService>? = null
    var magazines: List<Magazine>? = null
    var experiments: Map<String, Any?>? = null
    var stateRevisions: StateRevisions? = null
    var userInfo: UserInfo? = null

    /** The latest revision of each part of the user's state on the server. */
    class StateRevisions : ModelObject() {
        var user: String? = null
    }
}
