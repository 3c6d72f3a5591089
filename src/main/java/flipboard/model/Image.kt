/*
 * Describes one picture by up to four sized URLs, its original pixel size and a comma-separated
 * hints string, and picks a URL for a given display size. A lazily built list of the non-blank
 * sized URLs, ordered small to extra large, feeds every URL lookup except getImage, and
 * getBestFitUrl checks that list against per-size scaled dimensions that are computed on first
 * use. Hints are searched by substring to yield dominant colors, a focal point and display flags.
 * Transient fields are caches or runtime state and take no part in equals or hashCode.
 */
package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import flipboard.collect.ModelObject
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.Hashing
import kotlin.math.min

class Image(val smallURL: String? = null,
            val mediumURL: String? = null,
            val largeURL: String? = null,
            val xlargeURL: String? = null,
            val thumbnailURL: String? = null,
            val videoURL: String? = null) : ModelObject() {

    /** An image known by one url, e.g. an ad's picture: the url stands for the large size. */
    constructor(url: String?) : this(largeURL = url)

    /**
     * Filled by the focus getter on its first successful parse and then returned as is, so later
     * changes to hints or dimensions are not seen.
     */
    @Transient
    private var cachedFocus: PointF? = null

    var original_width: Int = 0
    var original_height: Int = 0
    var original_hints: String? = null
    var original_features: String? = null
    var attribution: String? = null

    @Transient
    var drawable: Drawable? = null

    /**
     * Guards initScaledDimensions so it runs once; until then the six scaled dimensions below stay
     * -1, and they are never recomputed if original_width or original_height change afterwards.
     */
    @Transient
    private var scaledDimensionsCalculated: Boolean = false
    @Transient
    private var smallWidth: Int = -1
    @Transient
    private var smallHeight: Int = -1
    @Transient
    private var mediumWidth: Int = -1
    @Transient
    private var mediumHeight: Int = -1
    @Transient
    private var largeWidth: Int = -1
    @Transient
    private var largeHeight: Int = -1

    var canSaveImage = true

    /**
     * The non-blank URLs with their sizes, from smallest to largest.
     */
    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        // Empty or whitespace-only URLs are dropped, so they never count as available.
        fun sizedUrl(url: String?, size: Size): Pair<String, Size>? {
            return if (url != null && !url.isBlank()) Pair(url, size) else null
        }
        // The fixed S, M, L, XL order makes the first entry the smallest URL present and the last
        // the largest; thumbnailURL and videoURL are not included.
        listOfNotNull(
                sizedUrl(smallURL, Size.S),
                sizedUrl(mediumURL, Size.M),
                sizedUrl(largeURL, Size.L),
                sizedUrl(xlargeURL, Size.XL))
    }

    enum class Size {
        NA, S, M, L, XL
    }

    /**
     * Get an array of the image's dominant colors, parsed from the hints.
     */
    @delegate:Transient
    val dominantColors: IntArray by lazy {
        val hints = original_hints
        // For hints "still,domcolor-ff0000-00ff00" the text between "domcolor-" and the next
        // comma, or the end, is "ff0000-00ff00", giving two colors; the result is computed once.
        var colorsStartIndex = hints?.indexOf("domcolor-") ?: -1
        if (hints != null && colorsStartIndex >= 0) {
            var colorsEndIndex = hints.indexOf(",", colorsStartIndex)
            if (colorsEndIndex == -1) {
                colorsEndIndex = hints.length
            }
            val colorText = hints.substring(colorsStartIndex + "domcolor-".length, colorsEndIndex)
            // Each dash-separated segment gets a '#' prefix for Color.parseColor, and trailing
            // empty segments are dropped, so "ff0000-" gives one color.
            colorText.split("-".toRegex()).dropLastWhile { it.isEmpty() }.map { Color.parseColor("#" + it) }
                    .toIntArray()
        } else {
            IntArray(0)
        }
    }

    /**
     * @return true if the image has a valid width and height.
     */
    fun hasValidDimensions(): Boolean {
        return original_width > 0 && original_height > 0
    }

    /**
     * @return the number of image pixels.
     */
    val numPixels: Int
        get() = original_width * original_height

    /**
     * Returns true if the hints mark this image as a graphic.
     */
    val isGraphic: Boolean
        get() {
            val hints = original_hints
            return hints != null && hints.contains("graphic")
        }

    /**
     * Returns true if the hints say this image should not be cropped.
     */
    fun noCrop(): Boolean {
        val hints = original_hints
        return hints != null && hints.contains("nocrop")
    }

    /**
     * Returns true if the hints mark this image as still.
     */
    val isStill: Boolean
        get() {
            val hints = original_hints
            return hints != null && hints.contains("still")
        }

    /**
     * Returns true unless the hints mark this image as graphic, tiny or not to be cropped.
     */
    fun canShowFullBleed(): Boolean {
        val hints = original_hints
        // Null hints count as allowing full bleed.
        return hints == null || !hints.contains("graphic") && !hints.contains("tiny") && !hints.contains("nocrop")
    }

    /**
     * @return the image focal point, relative to the image size, parsed from the hints.
     */
    val focus: PointF?
        get() {
            if (cachedFocus != null) {
                return cachedFocus // no need to calculate more than once.
            }
            val hints = original_hints ?: return null
            // For hints "focus-300-150,still" on a 600x300 image, x=300 and y=150 give the
            // relative point (0.5, 0.5).
            val focusStringIndex = hints.indexOf("focus-")
            if (focusStringIndex >= 0) {
                try {
                    // With no dash after the x value this index is -1, and substring then throws
                    // an IndexOutOfBoundsException that is caught, leaving the focus null.
                    val middleSeparator = hints.indexOf('-', focusStringIndex + "focus-".length)
                    val endSeparator = hints.indexOf(',', middleSeparator + 1)
                    val x = Integer.parseInt(hints.substring(focusStringIndex + "focus-".length, middleSeparator)).toFloat()
                    val y = Integer.parseInt(hints.substring(middleSeparator + 1, if (endSeparator >= 0) endSeparator else hints.length)).toFloat()
                    cachedFocus = PointF(x / original_width, y / original_height)
                } catch (e: NumberFormatException) {
                } catch (e: IndexOutOfBoundsException) {
                }
            }
            // On a failed parse the cache stays null, so every later read parses again.
            return cachedFocus
        }

    fun isValid(): Boolean {
        return hasValidUrl() || drawable != null
    }

    fun hasValidUrl(): Boolean {
        return !sortedAvailableImages.isEmpty()
    }

    fun getSmallestAvailableUrl(): String? {
        return sortedAvailableImages.firstOrNull()?.first
    }

    private fun largestAvailableSize(): Size {
        return sortedAvailableImages.lastOrNull()?.second ?: Size.NA
    }

    fun getLargestAvailableUrl(): String? {
        return sortedAvailableImages.lastOrNull()?.first
    }

    fun canShowOnCover(): Boolean {
        // True when the largest non-blank URL is medium, large or extra large.
        return largestAvailableSize().ordinal > Size.S.ordinal
    }

    fun getImage(): String? {
        // Only null is checked here, so, unlike the sorted list, a blank URL can be returned;
        // preference is medium, then large, then small.
        return if (mediumURL != null) mediumURL else if (largeURL != null) largeURL else smallURL
    }

    /**
     * Returns true if the image's aspect ratio (width/height) is at least 1.6
     * and false otherwise.
     */
    fun isLandscape(): Boolean {
        val aspectRatio = aspectRatio()
        // A 1600x1000 image has ratio 1.6 and counts as landscape; missing dimensions give 0 and
        // never do.
        if (aspectRatio >= 1.6f) {
            return true
        }
        return false
    }

    /**
     * @return image aspect ratio (width/height) or 0 if one of these is not available.
     */
    fun aspectRatio(): Float {
        return if (original_width > 0 && original_height > 0) 1.0f * original_width / original_height else 0.0f
    }

    /**
     * Walks sizes from smallest to largest and takes the first large enough; extra large always
     * passes, and with no match the largest URL is used, or null if no URL exists.
     */
    fun getBestFitUrl(requiredWidthIn: Int, requiredHeightIn: Int): String? {
        val bestFit = sortedAvailableImages
                .firstOrNull { isSizeLargeEnough(it.second, requiredWidthIn, requiredHeightIn) }
                ?.first
        return bestFit ?: getLargestAvailableUrl()
    }

    private fun isSizeLargeEnough(size: Size, requiredWidthIn: Int, requiredHeightIn: Int): Boolean {

        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }

        val xdpi = DimensionUtils.instance.xdpi
        val ydpi = DimensionUtils.instance.ydpi
        // Required pixels are capped at 210 per inch: with ydpi 420 and 800 required, 210 * (800 /
        // 420) gives 400; at 210 dpi or less the request is unchanged.
        val requiredHeight = (min(MAXIMUM_REQUIRED_PPI, ydpi) * (requiredHeightIn / ydpi)).toInt()
        val requiredWidth = (min(MAXIMUM_REQUIRED_PPI, xdpi) * (requiredWidthIn / xdpi)).toInt()

        when (size) {
            Image.Size.S -> return smallWidth >= requiredWidth && smallHeight >= requiredHeight
            Image.Size.M -> return mediumWidth >= requiredWidth && mediumHeight >= requiredHeight
            Image.Size.L -> return largeWidth >= requiredWidth && largeHeight >= requiredHeight
            // Extra large has no scaled dimensions and is always treated as large enough.
            Image.Size.XL, Image.Size.NA -> {
            }
        }
        return true
    }

    /**
     * Computes the image dimensions when scaled down to fit each size's maximum dimension.
     */
    private fun initScaledDimensions() {

        // Scale is set by the longer side: a 1200x800 image against 240 gives min(0.2, 0.3) = 0.2,
        // so 240x160.
        var scale = min(
                MAXIMUM_IMAGE_DIMENSION_SMALL / original_width.toFloat(),
                MAXIMUM_IMAGE_DIMENSION_SMALL / original_height.toFloat())

        // Images already within the limit keep their original size and are never scaled up.
        if (scale >= 1) {
            smallWidth = original_width
            smallHeight = original_height
        } else {
            // Adding 0.5 before truncation rounds to the nearest pixel.
            smallWidth = (original_width * scale + 0.5f).toInt()
            smallHeight = (original_height * scale + 0.5f).toInt()
        }

        scale = min(
                MAXIMUM_IMAGE_DIMENSION_MEDIUM / original_width.toFloat(),
                MAXIMUM_IMAGE_DIMENSION_MEDIUM / original_height.toFloat())

        if (scale >= 1) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (original_width * scale + 0.5f).toInt()
            mediumHeight = (original_height * scale + 0.5f).toInt()
        }

        scale = min(
                MAXIMUM_IMAGE_DIMENSION_LARGE / original_width.toFloat(),
                MAXIMUM_IMAGE_DIMENSION_LARGE / original_height.toFloat())

        if (scale >= 1) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (original_width * scale + 0.5f).toInt()
            largeHeight = (original_height * scale + 0.5f).toInt()
        }

        scaledDimensionsCalculated = true
    }

    fun getSmallestUrl(): String? {
        return getSmallestAvailableUrl()
    }

    fun getUrls(): List<String> {
        return sortedAvailableImages.map { it.first }
    }

    @Suppress("SimplifyBooleanWithConstants", "RedundantIf")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Image) return false

        // Compares the sized and thumbnail URLs, dimensions, hints, features and attribution;
        // drawable, canSaveImage and all caches are ignored.
        if (original_height != other.original_height) return false
        if (original_width != other.original_width) return false
        if (attribution != other.attribution) return false
        if (largeURL != other.largeURL) return false
        if (mediumURL != other.mediumURL) return false
        if (original_features != other.original_features) return false
        if (original_hints != other.original_hints) return false
        if (smallURL != other.smallURL) return false
        if (thumbnailURL != other.thumbnailURL) return false
        if (xlargeURL != other.xlargeURL) return false

        return true
    }

    /**
     * Hashes exactly the fields equals compares, with 0 for nulls, so equal images get equal
     * hashes.
     */
    override fun hashCode(): Int {
        val result = intArrayOf(
                smallURL?.hashCode() ?: 0,
                mediumURL?.hashCode() ?: 0,
                largeURL?.hashCode() ?: 0,
                xlargeURL?.hashCode() ?: 0,
                thumbnailURL?.hashCode() ?: 0,
                original_hints?.hashCode() ?: 0,
                original_features?.hashCode() ?: 0,
                attribution?.hashCode() ?: 0,
                original_width,
                original_height
        )

        return Hashing.hash(result)
    }

    companion object {
        /**
         * These limits are shared by all instances and are the longest side each size is assumed
         * to have.
         */
        private var MAXIMUM_IMAGE_DIMENSION_SMALL: Int = 240
        private var MAXIMUM_IMAGE_DIMENSION_MEDIUM: Int = 500
        private var MAXIMUM_IMAGE_DIMENSION_LARGE: Int = 1024

        /**
         * State the maximum dots per inch that we expect images to be able to support.
         */
        private var MAXIMUM_REQUIRED_PPI = 210.0f
    }
}
