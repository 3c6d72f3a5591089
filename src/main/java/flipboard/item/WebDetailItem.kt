package flipboard.item

import android.annotation.SuppressLint
import kotlinx.android.parcel.Parcelize

/**
 * A reader page that shows the web page at url. Equal items (same id and url) are the same page,
 * which is how the opener finds the start index.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class WebDetailItem(val id: String?, val url: String) : DetailItem()
