/*
 * Optional title, text and render hints, plus a storyboard-arrow flag that defaults to false.
 */
package flipboard.model

import flipboard.collect.ModelObject

class FeedItemCustomizations(val title: String?, val text: String?, val itemRenderHints: CustomizationsRenderHints?, val storyboardArrowHintDisabled: Boolean = false) : ModelObject()
