package flipboard.event

/**
 * Posted on [UserEventBus] when the user signs in (loggedIn true) or signs out (false).
 */
class UserStateEvent(val loggedIn: Boolean)
