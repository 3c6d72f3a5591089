/*
 * Wraps a Section that has been resolved through the current user and opens it. Factory methods
 * look the section up by remote id, create and register it when absent, and for ad-driven links
 * copy the ad id, method, metric values and parent section id onto it. launchSection first sends
 * the user to a service login when the section belongs to a service they are not logged into.
 * Otherwise it chooses between the package feed and the regular section activity, using a
 * display-style preference override or the section's own choice.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.usage.UsageTracker2

/**
 * The constructor is private, so every instance comes from a companion factory.
 */
class SectionNavigator private constructor(private val section: Section) {

    /**
     * openSection passes 1 as pages since last ad; openSectionInline keeps the -1 default, so the
     * extra is left out.
     */
    fun openSection(context: Context, navFrom: String) {
        launchSection(context, navFrom, 1)
    }

    fun openSectionInline(context: Context, navFrom: String) {
        launchSection(context, navFrom)
    }

    fun launchSection(context: Context, navFrom: String, pagesSinceLastAd: Int = -1, onIntent: ((Intent) -> Unit)? = null) {
        val remoteid = section.tocSection.remoteid

        // A service section without a login opens the login screen instead, and the section itself
        // is not opened.
        if (FlipboardManager.instance.isServiceSection(remoteid) && !FlipboardManager.instance.user.isLoggedInToService(remoteid)) {
            val loginIntent = Intent(context, ServiceLoginActivity::class.java).also {
                it.putExtra("service", remoteid)
                it.putExtra("extra_usage_login_opened_from", navFrom)
            }
            context.startActivity(loginIntent)
            return
        }
        // The preference is stored as a string: "1" forces the package layout, "2" forces the
        // regular one, and anything else, including the default "0", defers to the section. A
        // non-numeric value makes parseInt throw NumberFormatException.
        val intent =
                if (when (Integer.parseInt(FlipboardManager.instance.prefs.getString(
                                "pref_key_section_layout_display_style",
                                "0")))  {
                            1 -> true
                            2  -> false
                            else -> section.shouldUsePackageLayout()
                        }) {
                    // The package feed uses the extra_nav_from key and ignores both
                    // pagesSinceLastAd and onIntent.
                    Intent(context, PackageFeedActivity::class.java).also {
                        it.putExtra("extra_section_id", remoteid)
                        it.putExtra("extra_nav_from", navFrom)
                    }
                } else {
                    Intent(context, SectionActivity::class.java).also {
                        it.putExtra("extra_section_id", remoteid)
                        it.putExtra("flipboard_nav_from", navFrom)
                        // -1 means no count is known, so no extra is written.
                        if (pagesSinceLastAd != -1) it.putExtra(SectionAdTracker.EXTRA_PAGES_SINCE_LAST_AD, pagesSinceLastAd)

                        it.putExtra("should_finish_other_section_activities", false)

                        // onIntent runs last so the caller can add to or override the extras set
                        // above.
                        onIntent?.invoke(it)
                    }
                }

        context.startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun forSection(section: Section): SectionNavigator {
            FlipboardManager.instance.user.apply {
                if (findSection(section.tocSection.remoteid) == null) {
                    addSection(section)
                }
            }
            return SectionNavigator(section)
        }

        @JvmStatic
        fun forSectionLink(sectionLink: FeedSectionLink): SectionNavigator = forSectionLink(sectionLink, null, null)

        @JvmStatic
        fun forSectionLink(sectionLink: FeedSectionLink, ad: Ad?, section: Section?): SectionNavigator {
            val linkedSection = FlipboardManager.instance.user.findSection(sectionLink.remoteid)
                    ?: Section(sectionLink).also {
                        FlipboardManager.instance.user.addSection(it)
                    }
            if (ad != null) {
                linkedSection.adId = ad.ad_id
                linkedSection.adMethod = UsageTracker2.methodFor(ad)
                if (section != null) {
                    linkedSection.linkedSectionId = section.tocSection.remoteid
                }
                linkedSection.adMetricValues = ad.metricValues
            }
            return SectionNavigator(linkedSection)
        }

        fun forTocSection(tocSection: TocSection): SectionNavigator {
            FlipboardManager.instance.user.apply {
                val tocTarget = findSection(tocSection.remoteid) ?: Section(tocSection).also { addSection(it) }
                return SectionNavigator(tocTarget)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun forSectionIdParams(sectionId: String, title: String? = null, service: String? = null, type: String? = Section.DEFAULT_TYPE, authorDisplayName: String? = null): SectionNavigator {
            return forSectionIdWithAd(sectionId, title, service, type, authorDisplayName)
        }

        @JvmStatic
        fun forSectionIdWithAd(sectionId: String, title: String?, service: String?, type: String?, authorDisplayName: String?, ad: Ad? = null, section: Section? = null): SectionNavigator {
            val linkedSection = FlipboardManager.instance.user.findOrCreateSection(sectionId, title, service, type, authorDisplayName)
            ad?.let { it ->
                linkedSection.adId = it.ad_id
                linkedSection.adMethod = UsageTracker2.methodFor(it)
                section?.let { linkedSection.linkedSectionId = section.tocSection.remoteid }
                linkedSection.adMetricValues = it.metricValues
            }
            return SectionNavigator(linkedSection)
        }

        @JvmStatic
        fun forDrawerItem(sectionItem: ContentDrawerListItemSection): SectionNavigator {
            FlipboardManager.instance.user.run {
                // The drawer item's remote id is converted with toString before lookup, and a
                // missing section is built from the drawer item and registered.
                var section = findSection(sectionItem.remoteid.toString())
                if (section == null) {
                    section = Section(sectionItem)
                    addSection(section)
                }
                return SectionNavigator(section)
            }
        }
    }
}
