package flipboard.model

import android.support.v4.util.ArrayMap
import flipboard.collect.ModelObject
import java.util.regex.Pattern

class BrandSafetyKeys(val domains: Set<String> = setOf(), private val keywords: Map<String, Set<String>> = mapOf()) : ModelObject() {
    // A cache of compiled patterns, never read from or written to JSON.
    @Transient
    private val regexMap = ArrayMap<String, Pattern>()

    private fun asRegexPattern(collection: Collection<String>): Pattern {
        // Quoting makes keywords match literally; for "a.b" this gives (?i)\W?\Qa.b\E\W?.
        return Pattern.compile("(?i)" + collection.joinTo(StringBuilder(), separator = "|", transform = { "\\W?${Pattern.quote(it)}\\W?" }))
    }

    /**
     * Synchronized because ArrayMap is not thread-safe; each language's pattern is compiled once
     * and cached. Null when the language has no keywords, so nothing matches.
     */
    @Synchronized
    fun getRegexForLanguage(languageCode: String): Pattern? {
        val keywordSet = keywords[languageCode]?.takeIf { it.isNotEmpty() } ?: return null
        return regexMap[languageCode] ?: asRegexPattern(keywordSet).also { regexMap[languageCode] = it }
    }
}
