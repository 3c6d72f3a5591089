package flipboard.toolbox

import android.content.Context
import android.graphics.drawable.Drawable
import rx.Observable

/**
 * The scheduling and resource helpers of [RxUtil], under the name some callers use.
 */
object ToolboxRx {
    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = RxUtil.observeOnMain(observable)

    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = RxUtil.subscribeOnIo(observable)

    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = RxUtil.getColor(context, colorRes)

    @JvmStatic
    fun getDrawable(context: Context, drawableRes: Int): Drawable = RxUtil.getDrawable(context, drawableRes)
}
