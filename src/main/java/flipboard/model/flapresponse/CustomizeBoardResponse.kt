package flipboard.model.flapresponse

/** The groups of topics offered for a board made from a topic. */
class CustomizeBoardResponse : FlipboardBaseResponse() {
    var groups: List<TopicGroup> = emptyList()
}
