package ai.zallavel.core.feedback

import java.security.MessageDigest
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * On-device redaction for feedback logs. Filenames are **tokenized** (not erased) so two
 * different movies still map to two different tokens and log correlation survives. Paths are
 * reduced to the home/library roots, and known titles, credentials and e-mail addresses are
 * masked.
 */
object FeedbackLogRedaction {

    /** The maximum number of trailing log lines an attachment ships. */
    const val TAIL_LINE_COUNT = 2000

    private val fileExtensions = listOf(
        "mkv", "mp4", "m4v", "avi", "mov", "wmv", "flv", "webm", "ts", "m2ts", "vob",
        "srt", "ass", "ssa", "sub", "idx", "vtt", "nfo", "json", "db", "sqlite", "sqlite3",
        "log", "plist", "xml", "txt", "jpg", "jpeg", "png", "gif", "heic", "zip",
        "rar", "7z", "torrent", "part", "tmp", "m3u", "m3u8",
    )

    // A filename is a run of non-separator chars followed by one of our extensions.
    // The character class deliberately excludes path separators, quotes/brackets, and the em dash
    // so we capture the bare filename token and never swallow an embedded path or quoted value.
    private val NAME_CHARS = "[^/\\\\:'\"<>—\n]"
    /**
     * The lazy prefix and the letter or digit required before the dot keep a bare ".mkv" from
     * matching. The trailing \b stops "clip.tsx" from matching as "ts".
     */
    private val filenameRegex = Pattern
        .compile(
            "$NAME_CHARS*?[\\p{L}\\p{N}]\\.(?:${fileExtensions.joinToString("|")})\\b",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE or Pattern.UNICODE_CHARACTER_CLASS,
        )

    private val OWN_FILE_TOKEN = Regex("^[0-9a-f]{16}\\.[A-Za-z0-9]{1,8}$")
    private val OWN_DIR_TOKEN = Regex("^dir-[0-9a-f]{16}$")

    private val secretKeyNames = listOf(
        "api[_-]?key", "apikey", "access[_-]?token", "refresh[_-]?token", "auth[_-]?token",
        "id[_-]?token", "token", "secret", "client[_-]?secret", "password", "passwd", "pwd",
        "signature", "sig", "authorization", "x-api-key", "x-orgo-proxy-key", "x-plex-token",
        "private[_-]?key",
    )
    /**
     * The lookahead skips values already set to [REDACTED]. The value stops at whitespace, &,
     * comma, semicolon, ) , ] or quotes, so a query string keeps its other parameters. Any ":"
     * separator comes out as "=".
     */
    private val secretAssignment = Pattern.compile(
        "(?i)\\b(${secretKeyNames.joinToString("|")})\\s*[:=]\\s*(?!\\[REDACTED\\])[^\\s&,;)\\]\"']+",
    )

    /**
     * Stable 16-hex-char token for a value: the first 8 bytes of its SHA-256 digest.
     */
    fun token(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // 8 digest bytes give 16 lowercase hex chars, and "%02x" pads each byte to two digits.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    private fun isOwnToken(value: String): Boolean =
        OWN_FILE_TOKEN.matches(value) || OWN_DIR_TOKEN.matches(value)

    /**
     * The replacement is appended as plain text, so "$" or "\" in a token is never read as a group
     * reference.
     */
    private fun replaceEach(pattern: Pattern, line: String, replacement: (Matcher) -> String): String {
        val matcher = pattern.matcher(line)
        val out = StringBuilder()
        var last = 0
        while (matcher.find()) {
            out.append(line, last, matcher.start()).append(replacement(matcher))
            last = matcher.end()
        }
        return out.append(line, last, line.length).toString()
    }

    // Only the name is tokenized; the lower-cased extension is kept (e.g. a `.part` temp file stays `.part`).
    private fun redactFileNames(line: String): String =
        replaceEach(filenameRegex, line) { m ->
            val v = m.group()
            // Existing tokens are left alone so a line that is redacted again is not hashed twice.
            // For example, "Movie.MKV" becomes token("Movie.MKV") + ".mkv".
            val redacted = if (isOwnToken(v)) v else token(v) + "." + v.substringAfterLast('.').lowercase()
            redacted
        }

    private val libraryTail = Pattern.compile("<library>((?:[/\\\\][^/\\\\:'\"<>—\n]*)+)")

    private fun redactLibraryPathSegments(line: String): String {
        if (!line.contains("<library>")) return line
        return replaceEach(libraryTail, line) { m ->
            val tail = m.group(1)
            // The first character of the tail picks the separator used to rebuild the whole tail.
            val separator = if (tail.startsWith("\\")) "\\" else "/"
            // Empty pieces from doubled or trailing separators are dropped.
            val segments = tail.split('/', '\\').filter { it.isNotEmpty() }
            val redacted = segments.joinToString(separator) { if (isOwnToken(it)) it else "dir-${token(it)}" }
            "<library>" + (if (redacted.isEmpty()) "" else separator + redacted)
        }
    }

    internal fun pathPattern(path: String): Pattern {
        // Each separator matches either slash, and each space matches a space or "%20". Together
        // with CASE_INSENSITIVE, one configured path catches its Windows, POSIX and URL-encoded
        // spellings.
        val body = path.split('/', '\\').joinToString("[\\\\/]") { segment ->
            segment.split(' ').joinToString("(?: |%20)") { part ->
                if (part.isEmpty()) "" else Pattern.quote(part)
            }
        }
        return Pattern.compile(body, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    }

    private fun replacePath(line: String, path: String, replacement: String): String =
        pathPattern(path).matcher(line).replaceAll(Matcher.quoteReplacement(replacement))

    private fun redactKnownTitles(line: String, knownTitles: List<String>): String {
        var out = line
        // Titles are deduplicated and taken longest first, so a title that contains a shorter one
        // is replaced whole. Titles under 3 chars are skipped, and the contains check avoids
        // compiling a pattern for titles that are not in the line.
        for (title in knownTitles.toSet().sortedByDescending { it.length }) {
            if (title.length < 3 || !out.contains(title, ignoreCase = true)) continue
            // The lookarounds reject a match inside a longer word, so "Up" in "Upload" stays.
            val pattern = Pattern.compile(
                "(?<![\\p{L}\\p{N}])${Pattern.quote(title)}(?![\\p{L}\\p{N}])",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE or Pattern.UNICODE_CHARACTER_CLASS,
            )
            out = pattern.matcher(out).replaceAll(Matcher.quoteReplacement("<title-${token(title)}>"))
        }
        return out
    }

    private fun redactLibraryRoots(line: String, libraryRoots: List<String>): String {
        var out = line
        // Longest first so a nested root wins before a shallower parent collapses it.
        for (root in libraryRoots.toSet().sortedByDescending { it.length }) {
            // An empty root would match between every character, so it is skipped.
            if (root.isEmpty()) continue
            out = replacePath(out, root, "<library>")
        }
        return out
    }

    private fun redactHome(line: String, home: String): String =
        if (home.isEmpty()) line else replacePath(line, home, "~")

    private fun redactSecrets(line: String): String {
        val credentialedUrl = Regex("(https?://)[^/\\s:@]+:[^/\\s@]+@")
        var out = credentialedUrl.replace(line) { m -> "${m.groupValues[1]}[REDACTED]@" }
        out = Regex("(?i)\\bBearer\\s+(?!\\[REDACTED\\])\\S+").replace(out, "Bearer [REDACTED]")
        val email = Regex("\\b([A-Za-z0-9])([A-Za-z0-9]?)[A-Za-z0-9._%+-]*@([A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,})\\b")
        out = email.replace(out) { m -> "${m.groupValues[1]}${m.groupValues[2]}***@${m.groupValues[3]}" }
        return replaceEach(secretAssignment, out) { m -> "${m.group(1)}=[REDACTED]" }
    }

    /**
     * Redacts the given log lines. [homeDirectory] is the current user's home, [libraryRoots] are
     * the absolute library mount roots, and [knownTitles] are the user's library titles whose
     * plain-text occurrences would otherwise survive tokenization. Context is preserved; only
     * identifiers change.
     */
    fun redact(
        logLines: List<String>,
        homeDirectory: String,
        libraryRoots: List<String>,
        knownTitles: List<String> = emptyList(),
    ): String =
        logLines.joinToString("\n") { rawLine ->
            var line = rawLine
            // Known library titles are replaced first, before any path or filename rewriting.
            line = redactKnownTitles(line, knownTitles)
            // Library roots go before the home directory, because a root under home would
            // otherwise be cut to "~/..." first and never become "<library>".
            line = redactLibraryRoots(line, libraryRoots)
            line = redactHome(line, homeDirectory)
            // Filenames are tokenized before library segments, so a file at the end of a
            // "<library>" path is already a token and the segment pass keeps it.
            line = redactFileNames(line)
            line = redactLibraryPathSegments(line)
            line = redactSecrets(line)
            line
        }
}
