package flipboard.util

/** The asset files the app ships in src/main/assets. */
object AssetNames {
    @JvmField
    val items: List<String> = listOf("mraid.js")
}
