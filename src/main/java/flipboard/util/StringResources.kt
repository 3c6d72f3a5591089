package flipboard.util

/** The remote string files the app keeps up to date (see FlipboardManager's watched files). */
object StringResources {
    @JvmField
    val items: List<String> = listOf("dynamicStrings.json")
}
