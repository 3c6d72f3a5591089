/*
 * Sealed base type holding one User in a Java-visible field.
 */
package flipboard.service

sealed class UserHolder(@JvmField val user: User)
