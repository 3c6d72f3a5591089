/*
 * Exposes one fixed ad size string, "300x600", through a singleton.
 */
package flipboard.util

object AdSize2 {
    val size: String = "300x600"
}
