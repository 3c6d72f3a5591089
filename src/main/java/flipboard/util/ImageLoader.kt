package flipboard.util

import android.content.Context

/** The image loader, under the name some callers use: see [ImageManager]. */
object ImageLoader {
    @JvmStatic
    fun with(context: Context): ImageManager.Request = ImageManager.with(context)
}
