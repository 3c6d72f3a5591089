package flipboard.model.flapresponse

import flipboard.collect.ModelObject
import flipboard.model.TopicInfo

/** A named group of topics, e.g. the topics suggested for a board or a guide's publishers. */
class TopicGroup : ModelObject() {
    var groupid: String? = null
    var title: String? = null
    var subsections: List<TopicInfo> = emptyList()
}
