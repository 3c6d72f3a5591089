package flipboard.model

import flipboard.event.EventBus

/** A section's title changed: views that show the section's title update it. */
class SectionTitleChange(val remoteid: String, val title: String?)

/** Posts every change of a section's title (see TocSection.setTitle). */
val sectionTitleBus = EventBus<SectionTitleChange>()
