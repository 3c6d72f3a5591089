package flipboard.app.flipping

import android.graphics.Bitmap
import rx.functions.Action1

/**
 * How page flips use memory: flip views draw each page into a bitmap for the animation.
 */
object FlippingConfig {
    /** Whether a flip view lets go of its page bitmaps once a flip ends (less memory, more drawing). */
    @JvmStatic
    var unloadFlippingBitmaps: Boolean = false

    /** Handed each page bitmap a flip view has finished with (e.g. to recycle it); null to skip. */
    @JvmStatic
    var bitmapAction: Action1<Bitmap>? = null

    /** Called by flip views with a page bitmap they no longer draw. */
    @JvmStatic
    fun releaseBitmap(bitmap: Bitmap) {
        bitmapAction?.call(bitmap)
    }
}
