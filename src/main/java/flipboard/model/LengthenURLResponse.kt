package flipboard.model

import flipboard.collect.ModelObject

/** The full url behind a short link, as the server resolves it. */
class LengthenURLResponse : ModelObject() {
    @JvmField var success: Boolean = false
    @JvmField var errormessage: String? = null
    @JvmField var result: Result? = null

    class Result : ModelObject() {
        @JvmField var url: String? = null
    }
}
