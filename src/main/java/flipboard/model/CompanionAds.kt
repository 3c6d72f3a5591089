/*
 * Pairs an optional companion ad with a placement index; the negative constants mark special
 * placements.
 */
package flipboard.model

import flipboard.collect.ModelObject

class CompanionAds(val companion_ad: Ad?) : ModelObject() {
    /**
     * Positive stored values read one lower, so 3 reads as 2 and 1 as 0, while zero and negatives
     * pass through unchanged.
     */
    var index: Int = 0
        get() = if (field > 0) field - 1 else field
        private set

    val isOutsideCarousel : Boolean get() {
        return index == INDEX_BEFORE_PROMOTED_ITEM || index == INDEX_AFTER_PROMOTED_ITEM
    }

    companion object {
        @JvmField var INDEX_LAST_CAROUSEL_ITEM = -3
        @JvmField var INDEX_BEFORE_PROMOTED_ITEM = -2
        @JvmField var INDEX_AFTER_PROMOTED_ITEM = -1
    }
}
