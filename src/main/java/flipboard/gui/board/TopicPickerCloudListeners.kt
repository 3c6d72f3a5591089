package flipboard.gui.board

import flipboard.model.TopicInfo

/**
 * Sets the picker's selection listener from a function of the selected topics (by remote id) and
 * the topic just tapped.
 */
fun TopicPickerCloud.setOnSelectedTopicsChangedListener(listener: (Map<String, TopicInfo>, TopicInfo) -> Unit) {
    onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
        override fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, topic: TopicInfo) {
            listener(selectedTopics, topic)
        }
    }
}
