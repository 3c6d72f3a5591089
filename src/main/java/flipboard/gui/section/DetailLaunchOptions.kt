package flipboard.gui.section

/**
 * How an item's detail screen is started: for a result when [requestCode] is set, and with the
 * app's slide transition unless [animate] is off.
 */
class DetailLaunchOptions(val requestCode: Int = NO_REQUEST_CODE, val animate: Boolean = true) {
    companion object {
        const val NO_REQUEST_CODE = -1

        @JvmStatic
        fun defaultOptions() = DetailLaunchOptions()
    }
}
