/*
 * Pairs a section id with a position held as a Long.
 */
package flipboard.gui.section

class SectionPosition(val sectionId: String, val position: Long)
