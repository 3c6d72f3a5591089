package flipboard.toolbox

import android.os.Handler
import android.os.Looper
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/** Delivers on the main thread. */
fun <T> Observable<T>.mainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

@JvmName("observeOnMainExt")
fun <T> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()

/** Subscribes on the io scheduler. */
fun <T> Observable<T>.ioThread(): Observable<T> = subscribeOn(Schedulers.io())

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

fun <T> Observable<T>.background(): Observable<T> = subscribeOn(Schedulers.io())

/** Subscribes on the computation scheduler. */
fun <T> Observable<T>.onWorkerThread(): Observable<T> = subscribeOn(Schedulers.computation())

/** An observable fed through an emitter, with the given backpressure mode. */
fun <T> observableFromEmitter(mode: Emitter.BackpressureMode, body: (Emitter<T>) -> Unit): Observable<T> =
    Observable.create(Action1<Emitter<T>> { body(it) }, mode)

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs the task on the main thread: at once when already there, else posted. */
fun postOnMainThread(task: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        task.run()
    } else {
        mainHandler.post(task)
    }
}
