/*
 * Tests whether x and y, each multiplied by density and reduced by its offset, stay at or below
 * twice the limit times density. For example, with density 2, limit 100 and offset 0, x=150 gives
 * 300 <= 400.
 */
package flipboard.ads

object AdVisibilityChecker {
    @JvmStatic
    fun isWithinBounds(x: Int, y: Int, offsetXDp: Int, offsetYDp: Int, deviceDensity: Float, limitDp: Int): Boolean {
        return x * deviceDensity - offsetXDp <= limitDp * deviceDensity * 2F
                && y * deviceDensity - offsetYDp <= limitDp * deviceDensity * 2F
    }
}
