/*
 * Pairs a non-null title with a non-null URL for a web link.
 */
package flipboard.model

import flipboard.collect.ModelObject

class WebLink(val title: String, val url: String) : ModelObject()
