package flipboard.io

/** How a section's pages load more items: the setting "pref_key_flip_mode". */
object FlipModes {
    const val PREF_KEY = "pref_key_flip_mode"
    /** More items load by themselves as the reader nears the last page. */
    const val AUTO_LOAD_MORE = "auto_load_more"
    /** More items load when the reader pulls past the last page. */
    const val PULL_TO_LOAD_MORE = "pull_to_load_more"
}
