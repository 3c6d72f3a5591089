package flipboard.toolbox

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Scheduling helpers for observables, and small view and text helpers used with them.
 */
object RxUtil {

    /** Subscribes on the io scheduler. */
    @JvmStatic
    fun <T> io(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = io(observable)

    @JvmStatic
    fun <T> background(observable: Observable<T>): Observable<T> = io(observable)

    /** Subscribes on the computation scheduler. */
    @JvmStatic
    fun <T> subscribeOnWorker(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.computation())

    @JvmStatic
    fun <T> wrapObservable(observable: Observable<T>): Observable<T> = subscribeOnWorker(observable)

    /** Delivers on the main thread. */
    @JvmStatic
    fun <T> mainThread(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = mainThread(observable)

    /** Works on the io scheduler and delivers on the main thread. */
    @JvmStatic
    fun <T> ioToMain(observable: Observable<T>): Observable<T> = mainThread(io(observable))

    @JvmStatic
    fun <T> schedule(observable: Observable<T>): Observable<T> = ioToMain(observable)

    @JvmStatic
    fun <T> applySchedulers(observable: Observable<T>): Observable<T> = ioToMain(observable)

    @JvmStatic
    fun <T> bindSchedulers(observable: Observable<T>): Observable<T> = ioToMain(observable)

    @JvmStatic
    fun <T> wrap(observable: Observable<T>): Observable<T> = ioToMain(observable)

    /** Logs the error of the stream (it still reaches the subscriber). */
    @JvmStatic
    fun <T> logged(observable: Observable<T>): Observable<T> =
        observable.doOnError { android.util.Log.w("flip", "observable failed", it) }

    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    @JvmStatic
    fun getDrawable(context: Context, drawableRes: Int): Drawable =
        ContextCompat.getDrawable(context, drawableRes) ?: throw IllegalArgumentException("No drawable $drawableRes")

    @JvmStatic
    fun setText(textView: TextView, text: CharSequence?) {
        textView.text = text
    }

    /** Shows the text, or hides (GONE) the view when the text is null or empty. */
    @JvmStatic
    fun setTextOrHide(textView: TextView, text: CharSequence?) {
        if (text.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    @JvmStatic
    fun setTextOrGone(textView: TextView, text: CharSequence?) = setTextOrHide(textView, text)

    @JvmStatic
    fun toStringOrNull(text: CharSequence?): String? = text?.toString()

    /** Whether two texts differ once case and surrounding whitespace are ignored. */
    @JvmStatic
    fun isDifferent(a: CharSequence?, b: CharSequence?): Boolean {
        val x = a?.toString()?.trim()
        val y = b?.toString()?.trim()
        if (x == null || y == null) return x != y
        return !x.equals(y, ignoreCase = true)
    }

    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = collection != null && collection.isNotEmpty()

    @JvmStatic
    fun hasItems(collection: Collection<*>?): Boolean = isNotEmpty(collection)
}
