package flipboard.activities

/** The base of the app's screens, under the name some callers use. */
typealias BaseActivity = FlipboardActivity
