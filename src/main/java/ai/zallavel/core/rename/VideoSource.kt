/*
 * Maps release names to a source tier and ranks tiers by desirability: detect checks the
 * ReleaseNameTags words against alias lists in a fixed order and returns the first matching tier,
 * or null.
 */
package ai.zallavel.core.rename

enum class VideoSource(val rawValue: String) {
    bluray("BluRay"),
    webdl("WEB-DL"),
    webrip("WEBRip"),
    hdtv("HDTV"),
    dvd("DVD"),
    cam("CAM"),
    telesync("TS");

    val displayName: String get() = rawValue

    /** Higher = more desirable source. */
    val sortOrder: Int
        get() = when (this) {
            // Higher wins: bluray at 7 outranks webdl at 6, and cam at 1 is lowest.
            bluray -> 7
            webdl -> 6
            webrip -> 5
            hdtv -> 4
            dvd -> 3
            telesync -> 2
            cam -> 1
        }

    companion object {
        fun detect(from: String): VideoSource? {
            var words = ReleaseNameTags.tagWords(from)
            // A trailing "ts" is dropped before matching.
            if (words.lastOrNull() == "ts") words = words.dropLast(1)
            val set = words.toSet()
            fun has(vararg candidates: String) = candidates.any { it in set }
            // The first matching branch wins, so a name with both bluray and ts tags yields
            // bluray.
            return when {
                has("bluray", "blu-ray", "brrip", "bdrip") -> bluray
                has("web-dl", "webdl") -> webdl
                has("webrip", "web-rip") -> webrip
                has("hdtv") -> hdtv
                has("dvdrip", "dvd") -> dvd
                // A ts that was the last tag word was removed above, so it cannot match here.
                has("telesync", "hdts", "ts") -> telesync
                has("cam", "camrip", "hdcam") -> cam
                else -> null
            }
        }
    }
}
