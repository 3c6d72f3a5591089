package flipboard.item

import android.os.Parcelable

/**
 * One page of the article reader (DetailViewActivity); passed to it in the intent, so Parcelable.
 */
abstract class DetailItem : Parcelable
