package ai.zallavel.core.rename

import java.util.regex.Pattern

/** The quality tags parsed from release filenames — the human ground truth about a file. */
data class ReleaseNameTags(
    var resolution: String? = null,
    var source: String? = null,
    var videoCodec: String? = null,
    var audioCodec: String? = null,
) {
    /** `"BluRay 1080p"` — the rename pipeline's quality tag. */
    val quality: String?
        get() = listOfNotNull(source, resolution).takeIf { it.isNotEmpty() }?.joinToString(" ")

    companion object {
        /** Anchor that marks the end of the release title: a year, SxxEyy, or 1x05. */
        private val anchorWord = Pattern.compile("(19|20)\\d\\d|s\\d{1,4}e\\d{1,4}|\\d{1,2}x\\d{2,4}", Pattern.UNICODE_CHARACTER_CLASS)

        /** First non-nil tag across all files in the set. */
        fun parse(names: List<String>): ReleaseNameTags {
            // Each field keeps the value from the earliest name that had one, so list order
            // decides conflicts; an empty list yields all-null tags.
            val merged = ReleaseNameTags()
            for (name in names) {
                val tags = parse(name)
                merged.resolution = merged.resolution ?: tags.resolution
                merged.source = merged.source ?: tags.source
                merged.videoCodec = merged.videoCodec ?: tags.videoCodec
                merged.audioCodec = merged.audioCodec ?: tags.audioCodec
            }
            return merged
        }

        /** Release tags of a single filename. */
        fun parse(name: String): ReleaseNameTags {
            return tags(tagWords(name))
        }

        /** Tag words of a release name: everything after the release-title anchor,
         * lowercased, DD+ → DDP, and hyphenated terms exposed as split pieces too
         * (WEB-DL yields `web-dl`/`web`/`dl`, DD5.1 yields `dd5`).
         * Falls back to the whole name when no anchor is found. */
        internal fun tagWords(name: String): List<String> {
            // Lowercasing first lets every table needle stay lowercase; "dd+" becomes "ddp" before
            // splitting, because '+' is also a separator.
            val words = name.lowercase()
                .replace("dd+", "ddp")
                .split(*charArrayOf(' ', '.', '_', '[', ']', '(', ')', '{', '}', '+', ','))
                .filter { it.isNotEmpty() }
            // The last anchor wins, so a title holding a year, such as "2012.2009.1080p", still
            // cuts after the final year.
            val anchorIndex = words.indexOfLast { anchorWord.matcher(it).matches() }
            // Words after the anchor only; with no anchor the title words stay and may match tags
            // such as "web" or "dd".
            val tail = if (anchorIndex >= 0) words.subList(anchorIndex + 1, words.size) else words
            // A hyphenated word is kept whole and also split, so both "web-dl" and "web" can be
            // found.
            return tail.flatMap { word ->
                if (word.contains("-")) listOf(word) + word.split("-").filter { it.isNotEmpty() } else listOf(word)
            }
        }

        /** Word-boundary tag table: spaced token match so `ac3` can't match inside another word. */
        private fun tags(words: List<String>): ReleaseNameTags {
            // Padding with spaces means every token, even the first and last, matches only as a
            // whole word through " $w ".
            val joined = " " + words.joinToString(" ") + " "
            fun has(w: String) = joined.contains(" $w ")
            fun first(table: List<Pair<String, List<String>>>): String? =
                table.firstOrNull { (_, needles) -> needles.any { has(it) } }?.first
            return ReleaseNameTags(
                resolution = first(listOf(
                    "2160p" to listOf("2160p", "4k", "uhd"),
                    "1080p" to listOf("1080p", "1080i"),
                    "720p" to listOf("720p"),
                    "576p" to listOf("576p"),
                    "480p" to listOf("480p"),
                )),
                source = first(listOf(
                    "Remux" to listOf("remux", "bdremux"),
                    "BluRay" to listOf("bluray", "blu-ray", "bdrip", "brrip"),
                    "WEB-DL" to listOf("web-dl", "webdl"),
                    "WEBRip" to listOf("webrip", "web-rip"),
                    "WEB" to listOf("web"),
                    "HDTV" to listOf("hdtv"),
                    "DVD" to listOf("dvdrip", "dvd"),
                )),
                videoCodec = first(listOf(
                    "x265" to listOf("x265", "h265", "h-265", "hevc"),
                    "x264" to listOf("x264", "h264", "h-264", "avc"),
                    "AV1" to listOf("av1"),
                    "VC-1" to listOf("vc-1", "vc1"),
                )),
                audioCodec = first(listOf(
                    "TrueHD" to listOf("truehd"),
                    "DTS-HD MA" to listOf("dts-hd"),
                    "DTS" to listOf("dts"),
                    "DDP" to listOf("ddp", "ddp5", "eac3"),
                    "AC3" to listOf("ac3", "dd5", "dd"),
                    "AAC" to listOf("aac"),
                    "FLAC" to listOf("flac"),
                    "Opus" to listOf("opus"),
                )).let { codec ->
                    // Atmos is appended to whatever codec was found
                    if (has("atmos")) listOfNotNull(codec, "Atmos").joinToString(" ") else codec
                },
            )
        }
    }
}
