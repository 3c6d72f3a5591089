package flipboard.model

import flipboard.collect.ModelObject

/**
 * A section offered in a list (a config file's list, the first-run picker): enough to show a row
 * and to make a Section from it. remoteid is the section id as the JSON gives it (a string or a
 * number).
 */
open class ContentDrawerListItemSection : ModelObject() {
    @JvmField var remoteid: Any? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var imageURL: String? = null
    @JvmField var service: String? = null
    @JvmField var feedType: String? = null

    /** The remote id as a string, or null. */
    val remoteIdString: String?
        get() = remoteid?.let { if (it is Number && it.toDouble() == it.toLong().toDouble()) it.toLong().toString() else it.toString() }
}
