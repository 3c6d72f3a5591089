package flipboard.mraid

import android.content.Context
import java.io.IOException
import java.nio.charset.Charset
import okio.Okio

/**
 * Manages the mraid.js script, which is read once from the APK assets folder and then kept in memory.
 */
internal object MraidScript {
    private var cachedScript: String? = null

    /**
     * Gets the MRAID script, reading from local assets if necessary.
     *
     * @param context a context, used only for getting access to the `assets` folder
     */
    @Synchronized
    fun getScript(context: Context): String {
        if (cachedScript == null) {
            try {
                cachedScript = Okio
                        .buffer(Okio.source(context.assets.open("mraid.js")))
                        .use { it.readString(Charset.forName("UTF-8")) }
            } catch (e: IOException) {
                e.printStackTrace()
                cachedScript = ""
            }

        }
        return cachedScript!!
    }
}
