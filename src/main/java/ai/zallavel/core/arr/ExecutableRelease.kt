package ai.zallavel.core.arr

import kotlin.text.Regex

import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocks executable container releases (.exe/.scr/.bat/.cmd/.msi/.vbs/.ps1/.jar/.apk/.pkg/.dmg)
 * from being grabbed.
 *
 * [pattern] is the single source of truth for both [isIn] and [specifications].
 */
object ExecutableRelease {
    /**
     * The suffix must follow a separator and end the title, so "Executable" inside a name does not
     * match, but "Show.exe" does.
     */
    const val pattern = "(?i)[. _-](?:exe|scr|bat|cmd|msi|vbs|ps1|jar|apk|pkg|dmg)$"

    /** The custom-format name in Sonarr. */
    const val customFormatName = "Orgo: Block Executable Releases"

    /**
     * Compiled once from the same string sent to Sonarr, so the local check and the custom format
     * cannot drift apart.
     */
    private val regex = Regex(pattern)

    /**
     * Pure matcher — does a release [title] end in an executable container suffix?
     * Null or empty titles never match.
     */
    fun isIn(title: String?): Boolean {
        // Guards null before containsMatchIn, which takes a non-null sequence.
        if (title.isNullOrEmpty()) return false
        return regex.containsMatchIn(title)
    }

    /** The Sonarr custom-format `specifications` array: ONE ReleaseTitleSpecification matching
     *  the executable containers, NOT negated, marked required. */
    val specifications: JSONArray get() = JSONArray()
        .put(
            JSONObject()
                .put("name", "Executable Release")
                .put("implementation", "ReleaseTitleSpecification")
                .put("negate", false)
                .put("required", true)
                .put("fields", JSONArray().put(JSONObject().put("name", "value").put("value", pattern))),
        )
}
