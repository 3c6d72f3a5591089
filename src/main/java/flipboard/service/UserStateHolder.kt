package flipboard.service

/**
 * What a feed request learned about the user from its "userMetadata" items: the server's user
 * state revision (0 when none came) and whether the user got a new id.
 */
class UserStateHolder(var userStateRevision: Int = 0, var userIdChanged: Boolean = false)
