/*
 * Lists video codecs with display labels and a ranking, and detects a codec in free text by
 * lowercase substring checks.
 */
package ai.zallavel.core.rename

enum class VideoCodec(val rawValue: String) {
    h264("H.264"),
    h265("H.265"),
    av1("AV1"),
    vp9("VP9"),
    mpeg2("MPEG-2");

    val displayName: String
        get() = rawValue

    /**
     * Ranking runs from av1 at 5 down to mpeg2 at 1.
     */
    val sortOrder: Int
        get() = when (this) {
            av1 -> 5
            h265 -> 4
            h264 -> 3
            vp9 -> 2
            mpeg2 -> 1
        }

    companion object {
        fun detect(from: String): VideoCodec? {
            val lower = from.lowercase()
            // The first matching branch wins, so H.265 markers beat H.264 ones: "x265.AVC" yields
            // h265.
            return when {
                lower.contains("h265") || lower.contains("hevc") || lower.contains("x265") -> h265
                lower.contains("h264") || lower.contains("avc") || lower.contains("x264") -> h264
                lower.contains("av1") -> av1
                lower.contains("vp9") -> vp9
                lower.contains("mpeg2") -> mpeg2
                else -> null
            }
        }
    }
}
