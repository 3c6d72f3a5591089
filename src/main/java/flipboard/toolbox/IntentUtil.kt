package flipboard.toolbox

import android.content.Intent

/** Reads intent extras safely; a missing intent or extra gives the default. */
object IntentUtil {
    @JvmStatic
    fun getInt(intent: Intent?, key: String): Int = intent?.getIntExtra(key, 0) ?: 0

    @JvmStatic
    fun getString(intent: Intent?, key: String): String? = intent?.getStringExtra(key)
}
