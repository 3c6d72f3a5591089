package flipboard.model

import flipboard.collect.ModelObject

/** The user's account on one service, as the server describes it (the user's profile there). */
class UserService : ModelObject() {
    var service: String? = null
    var userid: String? = null
    var screenname: String? = null
    var name: String? = null
    var description: String? = null
    var email: String? = null
    var profileImage: Image? = null
    /** Access tokens for the service, when the app acts on the user's behalf there. */
    var accessToken: String? = null
    var refreshToken: String? = null
}
