/*
 * Describes how one item should render: its size, numbering, style, autoplay, page span, overlays,
 * gallery layout and titles, and click-out button text and URLs. Only overlays and galleryLayout
 * can be reassigned; every other value is fixed at construction.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.collect.ModelObject

class CustomizationsRenderHints(
        val size: Size?,
        val numbered: Boolean = false,
        val style: String?,
        val autoplayWithoutSound: Boolean = true,
        val multipageSpan: Int,
        var overlays: List<OverlayCustomizations>?,
        val galleryLayoutBoxIndex: Int,
        val galleryTitle: String?,
        val galleryId: String?,
        var galleryLayout: List<GalleryCustomizations>?,
        val galleryDescription: String?,
        val galleryClickOutButtonText: String?,
        val galleryClickOutButtonURL: String?,
        val clickOutButtonText: String?,
        val clickOutButtonURL: String?
) : ModelObject() {
    enum class Size {
        @SerializedName("small")
        Small,

        @SerializedName("medium")
        Medium,

        @SerializedName("large")
        Large
    }

    companion object {
        const val STYLE_INTRO = "intro"
    }
}
