package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.toolbox.findActivity
import rx.Observable

/** Views: the activity behind them, and observables tied to them. */
object ViewUtil {
    /** The activity that shows the view; throws when the view's context has none. */
    @JvmStatic
    fun getActivity(view: View): FlipboardActivity =
        view.context.findActivity() as? FlipboardActivity
            ?: throw IllegalStateException("View is not shown in a FlipboardActivity: $view")

    @JvmStatic
    fun activityOf(view: View): FlipboardActivity = getActivity(view)

    @JvmStatic
    fun findActivity(view: View): FlipboardActivity = getActivity(view)

    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, context: Context): Observable<T> = observable.bindTo(context)

    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, view: View): Observable<T> = observable.bindTo(view)

    @JvmStatic
    fun <T> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.bindTo(view)

    @JvmStatic
    fun <T> untilDetached(observable: Observable<T>, view: View): Observable<T> = observable.bindTo(view)

    @JvmStatic
    fun <T> bindToLifecycle(observable: Observable<T>, context: Context): Observable<T> = observable.bindTo(context)

    /**
     * Loads the request into the image view when subscribed; emits the bitmap once shown. The
     * load is cancelled when the view is detached.
     */
    @JvmStatic
    fun setImage(request: ImageManager.Request, imageView: ImageView): Observable<Bitmap> =
        Observable.defer { request.into(imageView) }.bindTo(imageView)

    @JvmStatic
    fun setImage(request: ImageManager.Request, mediaView: FLMediaView): Observable<Bitmap> =
        setImage(request, mediaView.getOrCreateImageView())
}
