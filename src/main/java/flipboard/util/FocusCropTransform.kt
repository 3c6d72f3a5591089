package flipboard.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.squareup.picasso.Transformation

/**
 * Picasso class for cropping around a focus point.
 *
 * @param width target width of the bitmap
 * @param height target height of the bitmap
 * @param focus focus point in the "Graphics coordinate system," where (0,0) is the top left corner
 *         and (1,1) is the bottom right corner of the bitmap.
 */
class FocusCropTransform(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {
    /**
     * Picasso caches results by this key, so it must include every parameter that changes the
     * output.
     */
    override fun key(): String {
        return width.toString() + "x" + height + "-focus-" + focus
    }

    override fun transform(source: Bitmap): Bitmap {
        var bmp = source
        // A zero size would make the scale below divide by zero.
        if (width == 0 || height == 0) {
            throw IllegalArgumentException("width or height should not be zero!")
        }
        val targetWidth: Int
        val targetHeight: Int
        // Example: a 200x100 source and a 400x300 target give scale max(2, 3) = 3, so the target
        // becomes 133x100.
        if (bmp.width > width && bmp.height > height) {
            // Don't scale unnecessarily.
            targetWidth = width
            targetHeight = height
        } else {
            val scale = Math.max(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
            targetWidth = (width / scale).toInt()
            targetHeight = (height / scale).toInt()
        }

        // The scale we'll (probably) use when crop if we cannot get exact match.
        val heightScale = targetHeight.toFloat() / bmp.height
        val widthScale = targetWidth.toFloat() / bmp.width

        if (targetWidth <= 0 || targetHeight <= 0) {
            ErrorReporter.report(IllegalStateException("Bad size in focused cropping"), "Key: ${key()}, scaled size: ${targetWidth}x${targetHeight}. Source size: ${bmp.width}x${bmp.height}")
        }

        // Equal scales mean matching aspect ratios, so nothing needs cropping. A bad size is
        // reported above and the source is returned unchanged.
        if (heightScale == widthScale || targetWidth <= 0 || targetHeight <= 0) {
            // Is there an easier check to do this? One without casting to floats?
            return bmp
        }
        val scale = Math.max(heightScale, widthScale)
        val config = bmp.config
        // A null config falls back to RGB_565.
        val newBmp = Bitmap.createBitmap(targetWidth, targetHeight, config ?: Bitmap.Config.RGB_565)
        var scaledWidth = targetWidth.toFloat()
        var scaledHeight = targetHeight.toFloat()
        var offsetX = 0f
        var offsetY = 0f
        // Scaling by the larger scale covers the target and crops the other axis. Example: 200x100
        // into 133x100 gives scale 1.0 and focus x 0.5 at 100. That is past 133 / 2 = 66 from both
        // edges, so offsetX = 66 - 100 = -34.
        if (widthScale < heightScale) {
            scaledWidth = bmp.width * scale
            val scaledFocusX = focus.x * scaledWidth
            offsetX = if (scaledFocusX <= targetWidth / 2) {
                /* Focus point is closer to the left edge than middle. */
                0f
            } else if (scaledWidth - scaledFocusX <= targetWidth / 2) {
                /* Focus point is closer to the right edge than middle. */
                targetWidth - scaledWidth
            } else {
                /* Focus point is closer to the middle than either edge, so center it. */
                (targetWidth / 2 - scaledFocusX)
            }
        } else {
            scaledHeight = bmp.height * scale
            val scaledFocusY = focus.y * scaledHeight
            offsetY = if (scaledFocusY <= targetHeight / 2) {
                0f
            } else if (scaledHeight - scaledFocusY <= targetHeight / 2) {
                targetHeight - scaledHeight
            } else {
                (targetHeight / 2 - scaledFocusY)
            }
        }


        val scaleRectF = RectF(offsetX, offsetY, scaledWidth + offsetX, scaledHeight + offsetY)

        Canvas(newBmp).drawBitmap(bmp, null, scaleRectF, null)
        // Picasso expects the source to be recycled when a different bitmap is returned, so the
        // source must not be used after this.
        bmp.recycle()
        bmp = newBmp
        return bmp
    }

}
