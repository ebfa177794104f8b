package ai.zallavel.core.media.jellyfin

import org.json.JSONArray
import org.json.JSONObject

/**
 * The library options that must all be off for a library to count as read-only.
 */
object JellyfinReadOnlyCheck {

    val mustBeOff: List<String> = listOf(
        "SaveLocalMetadata",
        "SaveSubtitlesWithMedia",
        "SaveLyricsWithMedia",
        "SaveTrickplayWithMedia",
    )

    /** The reasons one library is not read-only; empty when it is. */
    fun problems(options: JSONObject): List<String> {
        // Every failing check is collected, so one library can list several problems at once.
        val problems = mutableListOf<String>()

        for (flag in mustBeOff) {
            // A flag that is missing or not a boolean counts as a problem, so an unreadable option
            // never passes as off.
            when (options.bool(flag)) {
                false -> Unit
                true -> problems += "$flag is on"
                null -> problems += "$flag could not be read"
            }
        }

        // Anything other than an array, including a missing key, is reported as unreadable rather
        // than treated as empty.
        val savers = when (val node = options.opt("MetadataSavers")) {
            is JSONArray -> node.strings()
            else -> null
        }
        when (savers) {
            null -> problems += "MetadataSavers could not be read"
            else -> if (savers.isNotEmpty()) problems += "MetadataSavers writes ${savers.joinToString(", ")}"
        }

        return problems
    }
}
