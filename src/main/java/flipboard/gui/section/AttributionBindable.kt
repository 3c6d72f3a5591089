package flipboard.gui.section

/**
 * An item's attribution row (who posted or flipped it, and when), drawn light on dark pages when
 * inverted.
 */
interface AttributionBindable : SectionBinder {
    fun setInverted(inverted: Boolean)
}
