package flipboard.model

import flipboard.collect.ModelObject

/** How a group's items should be laid out, e.g. preferredLayoutStyle "carousel" or "threeUpCover". */
class GroupRenderHints(val preferredLayoutStyle: String? = null) : ModelObject()
