package flipboard.activities

import flipboard.model.SectionPageTemplate

/**
 * Defaults and overrides the screens share.
 */
object ActivityConstants {
    /** The "animate_gifs" setting when the user has not chosen. */
    @JvmField
    var animateGifsDefault = true

    /** The version taken as stored before any version was stored: older than every release. */
    const val APP_VERSION_DEFAULT = "0"

    /** A page template to use for every page of a section (a developer override); null: pick per page. */
    @JvmField
    var sectionTemplate: SectionPageTemplate? = null
}
