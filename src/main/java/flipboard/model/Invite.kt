package flipboard.model

import flipboard.collect.ModelObject

/**
 * An invitation to contribute to a magazine, sent in a section's "meta" item: who invites, to
 * which magazine, and the token that accepts it.
 */
class Invite : ModelObject() {
    var inviteToken: String? = null
    var magazineTarget: String? = null
    var title: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorImage: Image? = null
}
