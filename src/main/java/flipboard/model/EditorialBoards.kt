/*
 * Holds a possibly null list of TopicInfo editorial boards.
 */
package flipboard.model

import flipboard.collect.ModelObject

class EditorialBoards(val boards: List<TopicInfo>?) : ModelObject()
