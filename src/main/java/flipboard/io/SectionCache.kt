package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The stored copies of sections' feed items (kept in the sections table with the section). */
object SectionCache {
    /** Stores the section's current items. */
    @JvmStatic
    fun put(section: Section) {
        FlipboardManager.getInstance().user.saveSectionItems(section, section.serializeItems())
    }

    /** Drops the section's stored items (its feed changed identity). */
    @JvmStatic
    fun remove(section: Section) {
        FlipboardManager.getInstance().user.saveSectionItems(section, null)
    }
}

/** Stores the section's items (on a worker thread when async) so that they show at once next time. */
fun saveSection(section: Section, async: Boolean) {
    if (async) {
        FlipboardManager.getInstance().postOnBackground(Runnable { SectionCache.put(section) })
    } else {
        SectionCache.put(section)
    }
}
