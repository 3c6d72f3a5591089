package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView

/** Shows the text, or hides (GONE) the view when it is null or empty. */
@JvmName("setTextOrHideExt")
fun TextView.setTextOrHide(text: CharSequence?) = RxUtil.setTextOrHide(this, text)

fun setTextOrHide(textView: TextView, text: CharSequence?) = RxUtil.setTextOrHide(textView, text)

/** Sets the view's text, or clears it for null. */
fun bindText(textView: TextView, text: CharSequence?) {
    textView.text = text ?: ""
}

fun Context.colorOf(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun Context.drawableOf(drawableRes: Int): Drawable? = ContextCompat.getDrawable(this, drawableRes)

@JvmName("getColorCompatExt")
fun Context.getColorCompat(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun getColorCompat(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

@JvmName("getDrawableCompatExt")
fun Context.getDrawableCompat(drawableRes: Int): Drawable = RxUtil.getDrawable(this, drawableRes)

fun getDrawableCompat(context: Context, drawableRes: Int): Drawable? = ContextCompat.getDrawable(context, drawableRes)

fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

fun getDrawable(context: Context, drawableRes: Int): Drawable? = ContextCompat.getDrawable(context, drawableRes)

/** Shows the image through the given matrix. */
fun applyImageMatrix(imageView: ImageView, matrix: Matrix) {
    imageView.scaleType = ImageView.ScaleType.MATRIX
    imageView.imageMatrix = matrix
}

/** The activity this context is or wraps, or null. */
fun Context.findActivity(): Activity? {
    var context: Context? = this
    while (context != null) {
        if (context is Activity) return context
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}
