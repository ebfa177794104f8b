/*
 * Cleans and compares title text for TMDB lookups, and formats dates and runtimes for display.
 * Query text goes through foldedForTMDBQuery, which maps typographic punctuation and unusual
 * spaces to ASCII. sanitizedSearchQuery and removingTrailingYear build on that to produce
 * candidate queries. The other helpers are stateless and independent: normalization, letter-run
 * collapsing, edit distance, and diacritic folding for matching. parseDay backs
 * formattedDisplayDate.
 */
package ai.zallavel.core.tmdb

import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

object TMDBText {
    /** Wraps 'quoted' nicknames in typographic quotes and turns remaining apostrophes typographic. */
    fun displayPart(part: String?): String =
        (part ?: "").replace(QUOTED_NICKNAME, "$1‘$2’").replace('\'', '’')

    /** Maps typographic apostrophes, quotes, dashes and odd spaces to plain ASCII and collapses spacing. */
    fun foldedForTMDBQuery(value: String): String {
        // Works one character at a time, so each typographic variant becomes exactly one ASCII
        // character and the length stays the same until whitespace is collapsed.
        val mapped = buildString(value.length) {
            for (ch in value) {
                append(
                    when (ch) {
                        in APOSTROPHES -> '\''
                        in QUOTES -> '"'
                        in DASHES -> '-'
                        in SPACES -> ' '
                        else -> ch
                    },
                )
            }
        }
        // Tabs and newlines are already spaces at this point, so every run of two or more
        // whitespace characters becomes one space.
        return mapped.replace(RUN_OF_SPACES, " ").trim()
    }

    /** Null when nothing searchable remains. */
    fun sanitizedSearchQuery(value: String): String? {
        val folded = foldedForTMDBQuery(value)
        // A query made only of punctuation, such as "--", has no letter or digit and yields null.
        return folded.takeIf { it.any { ch -> ch.isLetterOrDigit() } }
    }

    /** Strips a trailing "(1999)" or " 1999" year; null when no year is found or nothing else remains. */
    fun removingTrailingYear(value: String): String? {
        val trimmed = value.trim()
        // The parenthesized form is tried first: "Heat (1995)" becomes "Heat". A lone "(1999)"
        // strips to empty, and the bare form needs leading whitespace, so the result is null.
        for (pattern in listOf(TRAILING_PAREN_YEAR, TRAILING_BARE_YEAR)) {
            val match = pattern.find(trimmed) ?: continue
            val stripped = trimmed.substring(0, match.range.first).trim()
            if (stripped.isNotEmpty()) return stripped
        }
        return null
    }

    fun normalizedForSearch(value: String): String {
        var result = value
        result = BRACKETED.replace(result, " ")
        result = SEPARATORS.replace(result, " ")
        // Letters, digits, apostrophes and in-line whitespace are kept. For example, "Spider-Man:
        // Homecoming [2017]" becomes "Spider Man Homecoming" after the trim below.
        result = result.filter { it.isLetterOrDigit() || (it.isWhitespace() && it != '\n' && it != '\r') || it == '\'' }
        result = result.replace(RUN_OF_SPACES, " ")
        return result.trim()
    }

    /** "speedddd" → "speedd", but legitimate doubles survive. */
    fun collapseRepeatedLetters(value: String): String = buildString(value.length) {
        var run = 0
        var previous: Char? = null
        for (ch in value) {
            // The run count is case-sensitive. In "speedddd" the d's get runs 1 to 4, and only the
            // first two are kept.
            run = if (ch != previous) 1 else run + 1
            previous = ch
            if (run <= 2) append(ch)
        }
    }

    /** Case-insensitive edit distance using two rolling rows. */
    fun levenshteinDistance(a: String, b: String): Int {
        val s = a.lowercase()
        val t = b.lowercase()
        if (s.isEmpty()) return t.length
        if (t.isEmpty()) return s.length
        var previous = IntArray(t.length + 1) { it }
        var current = IntArray(t.length + 1)
        for (i in 1..s.length) {
            current[0] = i
            for (j in 1..t.length) {
                val cost = if (s[i - 1] == t[j - 1]) 0 else 1
                current[j] = minOf(previous[j] + 1, current[j - 1] + 1, previous[j - 1] + cost)
            }
            // Swaps the two rows so that previous always holds the row just finished. That is why
            // the result is read from previous. "kitten" versus "sitting" gives 3.
            previous = current.also { current = previous }
        }
        return previous[t.length]
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and removing the marks
     * turns "é" into "e".
     */
    fun foldDiacritics(value: String): String =
        COMBINING_MARKS.replace(Normalizer.normalize(value, Normalizer.Form.NFD), "")

    /** Full date for ISO days; otherwise the first four characters, or null for empty input. */
    fun formattedDisplayDate(value: String): String? {
        val date = parseDay(value)
        return when {
            // "2019-05-31" becomes "May 31, 2019", while a non-ISO "2019" falls through to its
            // first four characters.
            date != null -> DISPLAY_DATE.format(date)
            value.isEmpty() -> null
            else -> value.take(YEAR_CHARS)
        }
    }

    fun runtimeString(minutes: Int): String {
        val hours = minutes / MINUTES_PER_HOUR
        val rest = minutes % MINUTES_PER_HOUR
        // 135 minutes gives "2h 15m"; 45 minutes gives "45m".
        return if (hours > 0) "${hours}h ${rest}m" else "${rest}m"
    }

    internal fun parseDay(value: String?): LocalDate? {
        if (value.isNullOrEmpty()) return null
        return try {
            // Accepts only yyyy-MM-dd. Anything else, including a bare year, returns null instead
            // of throwing.
            LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE)
        } catch (_: DateTimeParseException) {
            null
        }
    }

    /**
     * The opening quote must follow the start of the text, whitespace, "(", "/" or a double quote,
     * so an apostrophe inside a word is not treated as a quote.
     */
    private val QUOTED_NICKNAME = Regex("""(^|[\s(/"])'([^']+)'""")

    private val APOSTROPHES = setOf('‘', '’', '‚', '‛', 'ʼ', '′', '＇')
    private val QUOTES = setOf('“', '”', '„', '‟', '″')
    private val DASHES = setOf('‐', '‑', '‒', '–', '—', '−')
    private val SPACES = setOf(
        '\u00a0', '\u2007', '\u202f', '\u200b', '\ufeff', '\u2028', '\u2029', '\n', '\r', '\t',
    )

    private val RUN_OF_SPACES = Regex("\\s{2,}")
    private val COMBINING_MARKS = Regex("\\p{Mn}+")

    /**
     * Only years from 1900 to 2099 count, and they must end the string.
     */
    private val TRAILING_PAREN_YEAR = Regex("""\s*\((19|20)\d{2}\)$""")
    private val TRAILING_BARE_YEAR = Regex("""\s+(19|20)\d{2}$""")

    private val BRACKETED = Regex("\\[[^\\]]+\\]")
    private val SEPARATORS = Regex("[/:._-]+")

    /**
     * Locale.US keeps month names in English whatever the device locale is.
     */
    private val DISPLAY_DATE = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)

    private const val YEAR_CHARS = 4
    private const val MINUTES_PER_HOUR = 60
}
