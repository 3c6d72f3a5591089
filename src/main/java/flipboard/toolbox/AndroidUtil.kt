/*
 * Turns a colour resource id into its ARGB colour for a given context.
 */
package flipboard.toolbox

import android.content.Context
import android.support.v4.content.ContextCompat

/** Small framework helpers. */
object AndroidUtil {
    /**
     * Delegates to ContextCompat, which uses the colour lookup that the running API level offers.
     */
    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
}
