package flipboard.model.flapresponse

/** Whether a user name is free to take; username is the name that was checked. */
class CheckUsernameResponse : FlipboardBaseResponse() {
    var username: String? = null
    var available: Boolean = false
}
