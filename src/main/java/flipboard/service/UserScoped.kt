/*
 * Holds a User via UserHolder; only the Char-taking constructor is public.
 */
package flipboard.service

class UserScoped private constructor(user: User) : UserHolder(user) {
    val hidden = false

    constructor(user: User, unused: Char) : this(user)
}
