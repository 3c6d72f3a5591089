package flipboard.model.flapresponse

import flipboard.collect.ModelObject
import flipboard.model.ConfigSection

/** The content guide of a section: groups of related sections (e.g. "publishers"). */
class ContentGuideResponse : FlipboardBaseResponse() {
    var groups: List<Group> = emptyList()

    class Group : ModelObject() {
        var groupid: String? = null
        var title: String? = null
        var sections: List<ConfigSection>? = null
    }
}
