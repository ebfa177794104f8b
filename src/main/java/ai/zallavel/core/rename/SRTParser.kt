/*
 * Turns SRT text into time-sorted subtitle entries and picks preview timestamps from them. parse
 * splits the text into blocks at blank lines, reads an optional numeric index and a "start -->
 * end" line from each, strips tags, and drops entries left with empty text. Both finders screen
 * that list through isDialogue and return start times moved two seconds earlier and clamped at
 * zero. findDialogueTimestamps prefers entries between 40% and 85% of the dialogue span, ranks
 * them by how many neighbours start within 60 seconds, and keeps the densest ones that stay a
 * minimum spacing apart.
 */
package ai.zallavel.core.rename

import kotlin.math.abs
import kotlin.math.max

/**
 * Parses SRT subtitle files and finds dialogue timestamps.
 */
object SRTParser {

    data class SubtitleEntry(
        val index: Int,
        val startTime: Double,
        val endTime: Double,
        val text: String,
    )

    /**
     * Density is the number of candidate entries, this one included, that start within 60 seconds
     * of this entry.
     */
    private class ScoredEntry(val entry: SubtitleEntry, val density: Int)

    private val nonDialoguePatterns = listOf(
        "[music]", "(music)", "[singing]", "(singing)",
        "[silence]", "(silence)", "[inaudible]", "(inaudible)",
        "[applause]", "(applause)", "[laughter]", "(laughter)",
        "[cheering]", "(cheering)", "[narrator]", "(narrator)",
        "[music playing]", "(music playing)", "[sound effect]",
        "[no audio]", "(no audio)", "[theme music]", "(theme music)",
        "[instrumental]", "(instrumental)", "[humming]", "(humming)",
        "[whistling]", "(whistling)", "[phone ringing]", "(phone ringing)",
        "[door closes]", "(door closes)", "[gunshot]", "(gunshot)",
        "[explosion]", "(explosion)", "[screaming]", "(screaming)",
        "[breathing]", "(breathing)", "[sighs]", "(sighs)",
    )

    /**
     * Text made only of these characters counts as non-dialogue, so a lone hyphen or a row of
     * notes is rejected.
     */
    private val musicSymbols = setOf("♪", "♫", "🎵", "🎶", "-", " ", "\n")

    // Parse SRT content into entries.
    fun parse(srtContent: String): List<SubtitleEntry> {
        var content = srtContent
        /**
         * Dropping a leading byte-order mark lets the first block's index or timecode parse, and
         * turning CRLF and lone CR into LF makes the blank-line split work for any line ending.
         */
        if (content.startsWith("\uFEFF")) content = content.substring(1)
        content = content.replace("\r\n", "\n").replace("\r", "\n")
        val blocks = content.split("\n\n")
        val entries = mutableListOf<SubtitleEntry>()

        for (block in blocks) {
            val lines = block.split("\n").map { it.swiftTrimmingWhitespaces() }.filter { it.isNotEmpty() }
            if (lines.size < 2) continue

            val entryIndex: Int
            val timecodeLine: String
            val textStartIndex: Int

            // A block may omit its index, in which case the number comes from the count of entries
            // kept so far, e.g. 4 after three accepted entries.
            if (lines[0].contains("-->")) {
                entryIndex = entries.size + 1
                timecodeLine = lines[0]
                textStartIndex = 1
            } else if (lines.size >= 2 && lines[1].contains("-->")) {
                // A non-numeric index line falls back to the same running count.
                entryIndex = lines[0].toIntOrNull() ?: (entries.size + 1)
                timecodeLine = lines[1]
                textStartIndex = 2
            } else {
                continue
            }

            // A block whose timecode line fails to parse is skipped.
            val (start, end) = parseTimecodes(timecodeLine) ?: continue
            val rawText = lines.subList(textStartIndex, lines.size).joinToString("\n")
            val cleanText = stripHTMLTags(rawText)
            if (cleanText.isEmpty()) continue

            entries.add(
                SubtitleEntry(
                    index = entryIndex,
                    startTime = start,
                    endTime = end,
                    text = cleanText,
                )
            )
        }

        /**
         * Entries come back in start-time order whatever the file order, so the finders can take
         * the first and last dialogue entries as the earliest and latest.
         */
        return entries.sortedBy { it.startTime }
    }

    //  Find the start time of the first real dialogue line, two seconds early.
    fun findFirstDialogueTimestamp(entries: List<SubtitleEntry>): Double? {
        for (entry in entries) {
            if (isDialogue(entry.text)) {
                // The first match in list order wins, and an entry at 1.5 s yields 0.0 rather than
                // -0.5.
                return max(0.0, entry.startTime - 2.0)
            }
        }
        return null
    }

    //  Find timestamps in dialogue-dense zones.
    fun findDialogueTimestamps(
        entries: List<SubtitleEntry>,
        count: Int = 3,
        minSpacing: Double = 120.0,
    ): List<Double> {
        val dialogueEntries = entries.filter { isDialogue(it.text) }
        if (dialogueEntries.isEmpty()) return emptyList()

        val firstDialogue = dialogueEntries.first().startTime
        val lastDialogue = dialogueEntries.last().startTime
        // When the dialogue span is not positive, e.g. a single dialogue entry, one timestamp is
        // returned.
        if (!(lastDialogue > firstDialogue)) return listOf(max(0.0, dialogueEntries[0].startTime - 2.0))
        val duration = lastDialogue - firstDialogue

        // Example: dialogue from 100 s to 1100 s gives a candidate window of 500 s to 950 s.
        val midwayStart = firstDialogue + duration * 0.40
        val creditsEnd = firstDialogue + duration * 0.85

        var candidateEntries = dialogueEntries.filter { it.startTime in midwayStart..creditsEnd }
        // With fewer than three entries in that window, every dialogue entry becomes a candidate.
        if (candidateEntries.size < 3) candidateEntries = dialogueEntries

        val windowSize = 60.0

        val scored = candidateEntries.map { entry ->
            val nearbyCount = candidateEntries.count { abs(it.startTime - entry.startTime) <= windowSize }
            ScoredEntry(entry, nearbyCount)
        }.sortedByDescending { it.density }

        fun spacedPicks(spacing: Double): List<Double> {
            val picked = mutableListOf<Double>()
            // Entries are taken greedily in descending density, and each accepted time must lie at
            // least spacing away from every earlier pick.
            for (s in scored) {
                val t = s.entry.startTime
                if (picked.all { abs(t - it) >= spacing }) {
                    picked.add(t)
                    if (picked.size >= count) break
                }
            }
            return picked
        }

        var picks = spacedPicks(minSpacing)
        // If fewer than two picks survive at 120 s, the search reruns at 60 s and its result
        // replaces the first one.
        if (picks.size < 2) picks = spacedPicks(minSpacing / 2.0)

        val timestamps = picks.map { max(0.0, it - 2.0) }.toMutableList()
        if (timestamps.isEmpty() && scored.isNotEmpty()) {
            timestamps.add(max(0.0, scored[0].entry.startTime - 2.0))
        }
        // The result is in chronological order, not density order.
        return timestamps.sorted()
    }

    // Private helpers

    private fun parseTimecodes(line: String): Pair<Double, Double>? {
        val parts = line.split("-->")
        if (parts.size != 2) return null
        val start = parseTimestamp(parts[0].swiftTrimmingWhitespaces()) ?: return null
        val end = parseTimestamp(parts[1].swiftTrimmingWhitespaces()) ?: return null
        return start to end
    }

    private fun parseTimestamp(stamp: String): Double? {
        val clean = stamp.replace(",", ".")
        // Only the text before the first space is used, and a comma decimal becomes a dot, e.g.
        // "00:01:02,500" gives 62.5.
        val timePart = clean.split(" ").first()
        val components = timePart.split(":")
        if (components.size != 3) return null
        val h = components[0].swiftDouble() ?: return null
        val m = components[1].swiftDouble() ?: return null
        val s = components[2].swiftDouble() ?: return null
        // Example: 01:02:03.5 gives 3600 + 120 + 3.5 = 3723.5.
        return h * 3600 + m * 60 + s
    }

    private fun isDialogue(text: String): Boolean {
        val stripped = text.swiftTrimmingWhitespacesAndNewlines()
        if (stripped.swiftCharacters().size < 3) return false
        val lower = stripped.lowercase()
        if (stripped.swiftCharacters().all { it in setOf("♪", "♫", " ", "\n") }) return false

        for (pattern in nonDialoguePatterns) {
            // Only exact matches are rejected here, while the check below rejects any fully
            // bracketed line, such as "[door opens]".
            if (lower == pattern) return false
        }
        if ((stripped.startsWith("[") && stripped.endsWith("]")) ||
            (stripped.startsWith("(") && stripped.endsWith(")"))) return false

        if (stripped.swiftCharacters().all { it in musicSymbols }) return false

        val skipPrefixes = listOf(
            "subtitles by", "subtitle by", "translated by", "synced by",
            "sync by", "corrected by",
        )
        val skipSources = listOf(
            "opensubtitles", "subscene", "addic7ed", "subdl.com"
        )
        // Comparing against the lowercased text makes the credit-line and subtitle-site checks
        // case-insensitive.
        for (prefix in skipPrefixes) {
            if (lower.startsWith(prefix)) return false
        }
        for (source in skipSources) {
            if (lower.contains(source)) return false
        }
        return true
    }

    private val htmlTag = Regex("<[^>]+>")
    /**
     * Matches style override blocks such as {\an8}, while htmlTag removes tags such as <i>.
     */
    private val assTag = Regex("\\{\\\\[^}]+\\}")

    private fun stripHTMLTags(text: String): String {
        var result = text
        result = result.replace(htmlTag, "")
        result = result.replace(assTag, "")
        // Text that held only tags ends up empty, and parse then drops the entry.
        return result.swiftTrimmingWhitespacesAndNewlines()
    }
}
