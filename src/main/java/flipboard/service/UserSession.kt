/*
 * Binds a User to a session through UserHolder, adding nothing of its own.
 */
package flipboard.service

class UserSession(user: User) : UserHolder(user)
