package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import flipboard.gui.FLMediaView
import flipboard.model.Image
import flipboard.toolbox.DimensionUtils
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request as HttpRequest
import okhttp3.ResponseBody
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.ReplaySubject
import java.io.IOException

/**
 * Loads images into views (through Picasso) and downloads image files. Start a request with
 * [with], set it up, then call into(view), prefetch(), download() or getBytesWithType().
 */
object ImageManager {

    private val httpClient by lazy { OkHttpClient() }

    @JvmStatic
    fun with(context: Context): Request = Request(context)

    class Request(private val context: Context) {
        private var url: String? = null
        private var placeholderRes = 0
        private var placeholderDrawable: Drawable? = null
        private var circle = false
        private var borderPx = 0
        private var centerInside = false
        private var fit = false

        /** A fresh request on the same context, without this one's settings. */
        fun newRequest(): Request = Request(context)

        fun request(): Request = newRequest()

        /**
         * A fresh request; its into() replaces whatever the view was loading before, so a
         * recycled view never shows an earlier image.
         */
        fun getClearedOldCacheKey(): Request = newRequest()

        /** Images are always decoded as bitmaps; kept for the callers that ask for it. */
        fun asBitmap(): Request = this

        fun placeholder(res: Int): Request = apply { placeholderRes = res; placeholderDrawable = null }

        fun placeholder(drawable: Drawable?): Request = apply { placeholderDrawable = drawable; placeholderRes = 0 }

        fun circleCrop(): Request = apply { circle = true }

        /** Crops to a circle with a white border of the given width. */
        fun circleWithBorder(borderPx: Int): Request = apply { circle = true; this.borderPx = borderPx }

        fun centerInside(): Request = apply { centerInside = true }

        /** Sizes the image to the view it goes into. */
        fun fit(view: ImageView): Request = apply { fit = true }

        fun fit(view: FLMediaView): Request = fit(view.getOrCreateImageView())

        fun load(url: String?): Request = apply { this.url = url?.takeIf { it.isNotBlank() } }

        /** Loads the image's URL that best fits the screen. */
        fun load(image: Image?): Request = load(image?.getBestFitUrl(DimensionUtils.getScreenWidth(), DimensionUtils.getScreenHeight()))

        private fun creator(): RequestCreator {
            val picasso = Picasso.with(context)
            val creator = if (url != null) picasso.load(url) else picasso.load(null as String?)
            if (placeholderRes != 0) creator.placeholder(placeholderRes)
            placeholderDrawable?.let { creator.placeholder(it) }
            if (fit) {
                creator.fit()
                if (centerInside) creator.centerInside() else creator.centerCrop()
            }
            if (circle) creator.transform(CircleTransformation(borderPx))
            return creator
        }

        /**
         * Starts loading into the view now (the placeholder shows meanwhile, or alone when there
         * is no URL). The returned observable emits the bitmap once it is shown.
         */
        fun into(view: ImageView): Observable<Bitmap> {
            val result = ReplaySubject.create<Bitmap>()
            if (centerInside && !fit) {
                view.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            creator().into(view, object : Callback {
                override fun onSuccess() {
                    val bitmap = (view.drawable as? BitmapDrawable)?.bitmap
                    if (bitmap != null) result.onNext(bitmap)
                    result.onCompleted()
                }

                override fun onError() {
                    result.onError(IOException("Could not load image $url"))
                }
            })
            return result.asObservable()
        }

        /** As into(ImageView), into the media view's image. */
        fun into(view: FLMediaView): Observable<Bitmap> = into(view.getOrCreateImageView())

        /** Loads the image into the cache only. */
        fun prefetch() {
            if (url != null) {
                Picasso.with(context).load(url).fetch()
            }
        }

        /** Downloads the image file (on the io scheduler); emits its body, which the caller closes. */
        fun download(): Observable<ResponseBody> = Observable.fromCallable {
            val target = url ?: throw IOException("No image URL")
            val response = httpClient.newCall(HttpRequest.Builder().url(target).build()).execute()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Download failed (${response.code()}): $target")
            }
            response.body() ?: throw IOException("Empty download: $target")
        }.subscribeOn(Schedulers.io())

        /** Downloads the image (blocking) with its content type; null when it can't be had. */
        fun getBytesWithType(): android.util.Pair<ByteArray, MediaType>? {
            val target = url ?: return null
            return try {
                httpClient.newCall(HttpRequest.Builder().url(target).build()).execute().use { response ->
                    val body = response.body()
                    if (!response.isSuccessful || body == null) {
                        null
                    } else {
                        val type = body.contentType() ?: MediaType.parse("image/*")
                        android.util.Pair(body.bytes(), type)
                    }
                }
            } catch (e: IOException) {
                null
            }
        }
    }

    /** Crops to the largest centred circle, with an optional white border. */
    private class CircleTransformation(private val borderPx: Int) : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val size = Math.min(source.width, source.height)
            val x = (source.width - size) / 2
            val y = (source.height - size) / 2
            val squared = Bitmap.createBitmap(source, x, y, size, size)
            val output = Bitmap.createBitmap(size, size, source.config ?: Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val radius = size / 2f
            canvas.drawCircle(radius, radius, radius, paint)
            if (borderPx > 0) {
                val border = Paint(Paint.ANTI_ALIAS_FLAG)
                border.style = Paint.Style.STROKE
                border.color = Color.WHITE
                border.strokeWidth = borderPx.toFloat()
                canvas.drawCircle(radius, radius, radius - borderPx / 2f, border)
            }
            if (squared !== source) squared.recycle()
            source.recycle()
            return output
        }

        override fun key(): String = "circle($borderPx)"
    }
}
