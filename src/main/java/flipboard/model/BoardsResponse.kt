/*
 * Wraps TocSection board results, with an empty list as the constructor default.
 */
package flipboard.model

import flipboard.collect.ModelObject

class BoardsResponse(val results: List<TocSection> = listOf()) : ModelObject()
