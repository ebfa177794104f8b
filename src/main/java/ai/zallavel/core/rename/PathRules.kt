package ai.zallavel.core.rename

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * The places the rename layer hardcodes path semantics instead of going through
 * `java.nio.file`, gathered into one testable module.
 *
 * Some rules act only when the process runs on Windows: the sharing-violation classifier
 * ([mayBeHeldOpen], [isHeldByAnotherProgram]). Component splitting, case folding and the
 * reserved-name list take `\` as syntax regardless of host, so they're applied unconditionally.
 */
object PathRules {
    /** True when this JVM host is Windows. */
    val isWindowsHost: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows")

    /** Characters Windows rejects in a path component. */
    const val WINDOWS_ILLEGAL_CHARACTERS: String = "\\/:*?\"<>|"

    /**
     * Device names Windows treats as reserved, with and without an extension
     * (`CON`, `CON.txt`).
     */
    private val reservedDeviceNames: Set<String> = buildSet {
        addAll(listOf("CON", "PRN", "AUX", "NUL", "CONIN\$", "CONOUT\$"))
        for (n in 1..9) {
            add("COM$n")
            add("LPT$n")
        }
        // The superscript digits one, two and three are reserved as COM and LPT suffixes as well
        // as the digits 1 to 9.
        for (d in listOf("¹", "²", "³")) {
            add("COM$d")
            add("LPT$d")
        }
    }

    /** The classic `MAX_PATH`. */
    const val MAX_PATH: Int = 260

    /** Whether [absolutePath] reaches the `MAX_PATH` limit. */
    fun exceedsMaxPath(absolutePath: String): Boolean = absolutePath.length >= MAX_PATH

    // Reason texts of a FileSystemException thrown on Windows against a file another process holds open.
    private val sharingViolationReasons =
        listOf(
            "being used by another process",
            "another process has locked a portion of the file",
        )

    /**
     * Whether [error] is a [FileSystemException] whose reason matches one of
     * [sharingViolationReasons], ignoring case.
     */
    fun isSharingViolation(error: Throwable): Boolean {
        if (error !is FileSystemException) return false
        val reason = error.reason ?: return false
        return sharingViolationReasons.any { reason.contains(it, ignoreCase = true) }
    }

    /**
     * Whether an error **may** be a sharing violation — one that waiting out is worth.
     *
     * Besides a recognised sharing violation, an [AccessDeniedException] or a bare
     * [FileSystemException] (exact class) counts too, so a positive answer can also be a real
     * permissions error; [isHeldByAnotherProgram] breaks that tie with one open. Always `false`
     * off Windows.
     */
    fun mayBeHeldOpen(error: Throwable, windows: Boolean = isWindowsHost): Boolean {
        if (!windows) return false
        if (isSharingViolation(error)) return true
        // The exact-class test leaves subclasses such as NoSuchFileException out, and those are
        // never worth waiting on.
        return error is AccessDeniedException || error.javaClass == FileSystemException::class.java
    }

    /**
     * Whether [path] is held open by another process: the [open] attempt fails with a
     * [FileSystemException] other than [AccessDeniedException] or [NoSuchFileException].
     *
     * `false` off Windows, and for a path that has vanished. The open is injected so the
     * classification is testable without holding a real lock; the default opens the file for
     * reading and writing.
     */
    fun isHeldByAnotherProgram(
        path: Path,
        windows: Boolean = isWindowsHost,
        open: (Path) -> Unit = { FileChannel.open(it, StandardOpenOption.READ, StandardOpenOption.WRITE).close() },
    ): Boolean {
        if (!windows) return false
        return try {
            open(path)
            false
        } catch (_: AccessDeniedException) {
            false // a permission problem
        } catch (_: NoSuchFileException) {
            false // it vanished; nothing to wait for
        } catch (_: FileSystemException) {
            true // the open collided with another process's handle
        } catch (_: IOException) {
            false // anything else is not grounds to wait
        }
    }

    /**
     * Retry [block] while it fails with a [retryable] error, sleeping [delaysMillis] between
     * attempts — so it makes `delaysMillis.size + 1` tries in all, the last failure propagating.
     */
    inline fun <T> retrying(
        delaysMillis: List<Long>,
        retryable: (Throwable) -> Boolean = { mayBeHeldOpen(it) },
        sleep: (Long) -> Unit = { Thread.sleep(it) },
        onRetry: (attempt: Int, error: Throwable) -> Unit = { _, _ -> },
        block: () -> T,
    ): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: Exception) {
                // Once every delay has been used the error is rethrown instead of retried, so an
                // empty list gives a single try.
                if (attempt >= delaysMillis.size || !retryable(e)) throw e
                onRetry(attempt + 1, e)
                sleep(delaysMillis[attempt])
                // The counter moves after the sleep, so delaysMillis[attempt] is always the wait
                // taken before retry number attempt + 1.
                attempt++
            }
        }
    }

    /** The wait before each move retry — four tries in all. */
    val moveRetryDelaysMillis: List<Long> = listOf(2_000L, 5_000L, 10_000L)

    /** The wait before each write retry — a short backoff capped at one second. */
    val writeRetryDelaysMillis: List<Long> = listOf(100L, 250L, 500L, 1_000L)

    private fun isSeparator(c: Char): Boolean = c == '/' || c == '\\'

    /** A drive-letter path root: `E:\tv` or `E:/tv`. */
    private fun hasDriveLetter(path: String): Boolean =
        path.length >= 2 && path[1] == ':' && path[0].isLetter() && (path.length == 2 || isSeparator(path[2]))

    /** A UNC path: `\\server\share\tv`, recognised regardless of host. */
    private fun isUnc(path: String): Boolean = path.length > 2 && isSeparator(path[0]) && isSeparator(path[1])

    /**
     * Whether [path] is written in Windows style (`E:\…`, `\\server\share\…`) — syntax, true off
     * Windows too. Decides [isInside]'s case-sensitivity.
     */
    fun isWindowsStylePath(path: String): Boolean = hasDriveLetter(path) || isUnc(path)

    /**
     * Drive-letter / UNC / rooted root of [path], or `""` when it has none.
     */
    fun root(path: String): String =
        when {
            // "E:" alone has no separator, so the root is returned as it is, with length 2.
            hasDriveLetter(path) -> if (path.length >= 3) path.substring(0, 3) else path
            isUnc(path) -> {
                // \\server\share\ — skip the two leading slashes, take server and share.
                var seen = 0
                var end = path.length
                for (i in 2 until path.length) {
                    if (isSeparator(path[i])) {
                        seen++
                        if (seen == 2) {
                            // For "\\srv\share\tv" the second separator after the leading pair
                            // sits at index 10, so the root is "\\srv\share\".
                            end = i + 1
                            break
                        }
                    }
                }
                // When the share has no trailing separator, end stays at the path length and the
                // whole path is the root.
                path.substring(0, end)
            }
            path.isNotEmpty() && isSeparator(path[0]) -> path.substring(0, 1)
            else -> ""
        }

    /** Last path component, ignoring trailing separators. */
    fun lastComponent(path: String): String {
        val trimmed = path.trimEnd('/', '\\')
        // A path made only of separators, such as "///", gives its first separator as the
        // component.
        if (trimmed.isEmpty()) return if (path.isEmpty()) "" else path.substring(0, 1)
        val cut = maxOf(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'))
        return trimmed.substring(cut + 1)
    }

    /**
     * Parent path. Cuts back to the root for a top-level item (drive root included) and to `""`
     * for a bare name.
     */
    fun parent(path: String): String {
        val trimmed = path.trimEnd('/', '\\')
        val cut = maxOf(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'))
        return when {
            cut < 0 -> ""
            // A cut at index 0 means a top-level item under a single-separator root, so "/tv"
            // gives "/".
            cut == 0 -> trimmed.substring(0, 1)
            // For "E:\tv" the cut falls at index 2, and the parent keeps the separator to give
            // "E:\" rather than the drive-relative "E:".
            cut == 2 && hasDriveLetter(trimmed) -> trimmed.substring(0, 3)
            else -> trimmed.substring(0, cut)
        }
    }

    /**
     * Whether [path] lies under one of [roots]. Mixed separators are normalised to `/` on both
     * sides. The boundary is a `/`, so `/tv/xy` is not inside `/tv/x`, which merely shares its
     * leading characters — but `/tv` does contain `/tv/x`. Case is ignored when either the path or
     * the root is Windows style, regardless of host.
     */
    fun isInside(path: String, roots: List<String>): Boolean {
        val p = path.replace('\\', '/')
        return roots.any { root ->
            if (root.isEmpty()) return@any false
            // Trailing separators are trimmed first so that "E:\tv\" and "E:\tv" both become
            // "E:/tv/".
            val r = root.replace('\\', '/').trimEnd('/') + '/'
            // The root gets a trailing '/' before the prefix test, so "/tv" matches "/tv/x" but
            // "/tv/x" does not match "/tv/xy".
            p.startsWith(r, ignoreCase = isWindowsStylePath(root) || isWindowsStylePath(path))
        }
    }

    /**
     * Whether [name] (a single path component) is a device name Windows reserves. The test ignores
     * case, trailing spaces and anything after the first `.`, so `con.mkv` is reserved exactly like `con`.
     */
    fun isReservedDeviceName(name: String): Boolean
        = name.substringBefore('.').trimEnd(' ').uppercase() in reservedDeviceNames

    /**
     * Make [name] writable on Windows: append `_` to the base name (before any extension) when it
     * is a reserved device name. Other names are returned unchanged.
     */
    fun guardReservedName(name: String): String {
        if (!isReservedDeviceName(name)) return name
        val dot = name.indexOf('.')
        return if (dot < 0) {
            // Trailing spaces are dropped before the underscore, so "CON " becomes "CON_".
            name.trimEnd(' ') + '_'
        } else {
            name.substring(0, dot).trimEnd(' ') + '_' + name.substring(dot)
        }
    }

    /** Strip trailing dots/spaces Windows silently rewrites or refuses. */
    fun trimTrailingDotsAndSpaces(name: String): String = name.trimEnd('.', ' ')

    /**
     * [name] with [WINDOWS_ILLEGAL_CHARACTERS] and control characters removed (not substituted).
     */
    fun removingIllegalCharacters(name: String): String =
        name.filterNot { it in WINDOWS_ILLEGAL_CHARACTERS || it.code < 0x20 }

    /**
     * Reduce a naming-engine stem to one Windows can address: illegal characters removed, runs of
     * spaces collapsed, surrounding spaces trimmed and reserved device names guarded.
     */
    fun windowsSafeStem(stem: String): String =
        guardReservedName(generateSequence(removingIllegalCharacters(stem)) { it.replace("  ", " ") }
            .first { "  " !in it }.trim(' '))

    /**
     * [episodeTitle] itself when it [fits], otherwise the longest shortening by whole trailing
     * words that fits; `null` when none does.
     */
    fun shortenedEpisodeTitle(episodeTitle: String, fits: (String) -> Boolean): String? {
        if (fits(episodeTitle)) return episodeTitle
        // Empty pieces from repeated spaces are dropped, so each step removes one real word.
        var words = episodeTitle.split(' ').filter { it.isNotEmpty() }
        // Only shortenings that keep at least one word are tried, so a one-word title that does
        // not fit gives null.
        while (words.size > 1) {
            words = words.dropLast(1)
            // Trailing punctuation is trimmed, so "Part One, Two" is tried as "Part One" and then
            // "Part".
            val candidate = words.joinToString(" ").trimEnd(',', ';', '-', ' ', '.')
            if (candidate.isNotEmpty() && fits(candidate)) return candidate
        }
        return null
    }
}
