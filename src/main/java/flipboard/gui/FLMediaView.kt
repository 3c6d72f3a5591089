package flipboard.gui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Shows one image (cropped to fill by default); image loaders put what they fetch here.
 */
open class FLMediaView : FrameLayout {
    private var imageView: ImageView? = null

    /** How the image fits the view. */
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
        set(value) {
            field = value
            imageView?.scaleType = value
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** The image view inside, made on first use. */
    fun getOrCreateImageView(): ImageView {
        return imageView ?: ImageView(context).also {
            it.scaleType = scaleType
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            imageView = it
        }
    }

    fun setDrawable(drawable: Drawable?) {
        getOrCreateImageView().setImageDrawable(drawable)
    }

    fun setBitmap(bitmap: Bitmap?) {
        getOrCreateImageView().setImageBitmap(bitmap)
    }

    fun setImageResource(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    /** Whether the media is on screen: a paused (inactive) view lets go of its image's animation. */
    fun setActive(active: Boolean) {
        isActivated = active
        (imageView?.drawable as? Animatable)?.let { if (active) it.start() else it.stop() }
    }

    /** Drops the image shown (before another is loaded). */
    fun clear() {
        imageView?.setImageDrawable(null)
    }

    /** Drops the image and goes back to the default fit, for reuse in another place. */
    fun reset() {
        clear()
        scaleType = ImageView.ScaleType.CENTER_CROP
        foreground = null
        setOnClickListener(null)
        setOnLongClickListener(null)
        isClickable = false
        isLongClickable = false
    }
}
