package flipboard.model.flapresponse

import flipboard.collect.ModelObject

/** What every answer of the server says: whether it worked, and why not. */
open class FlipboardBaseResponse : ModelObject() {
    var success: Boolean = false
    var errorcode: Int = 0
    var errormessage: String? = null
}
