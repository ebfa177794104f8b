package ai.zallavel.core.logging

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.HashMap
import java.util.HashSet

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Thread-safe application-wide logger.
 *
 * Every line is timestamped, level-tagged, optionally carries a stable
 * operation code, and is privacy-redacted before it touches disk or the
 * in-memory live tail. Disk entries are append-only and survive until the
 * configured [LogFilePolicy] compacts the file (keeping the newest
 * `keepBytes`, trimmed to a line boundary).
 *
 * [configure] should be called before the first write. Writes before
 * configuration fall back to stderr so nothing is ever silently lost.
 */
object AppLogger {
    const val FILE_NAME = "ZallaVel.log"

    @Volatile
    var minimumLevel: LogLevel = LogLevel.INFO

    @Volatile
    private var file: File? = null

    val logFile: File? get() = file

    @Volatile
    private var policy: LogFilePolicy = LogFilePolicy.DESKTOP

    private val writeLock = Any()
    private var writesSinceCheck = 0
    private val loggedOnce = HashSet<String>()
    private val loggedValues = HashMap<String, String>()

    private val timestamp = DateTimeFormatter.ISO_INSTANT

    /**
     * Points the logger at [directory] (created if missing) and applies the
     * retention [policy]. Call once during startup before any log line.
     */
    fun configure(
        directory: File,
        minimumLevel: LogLevel = LogLevel.INFO,
        policy: LogFilePolicy = LogFilePolicy.DESKTOP,
    ) {
        directory.mkdirs()
        this.minimumLevel = minimumLevel
        this.policy = policy
        val target = File(directory, FILE_NAME)
        synchronized(writeLock) {
            file = target
            // Done under the lock so no write can append while an oversized log from an earlier
            // run is being replaced.
            enforcePolicy(target) // compact an oversized log left over from earlier runs
        }
    }

    fun debug(message: String, opCode: String? = null) = log(LogLevel.DEBUG, message, opCode)

    fun info(message: String, opCode: String? = null) = log(LogLevel.INFO, message, opCode)

    fun warning(message: String, opCode: String? = null) = log(LogLevel.WARNING, message, opCode)

    fun error(message: String, opCode: String? = null) = log(LogLevel.ERROR, message, opCode)

    fun log(level: LogLevel, message: String, opCode: String? = null) {
        // Relies on LogLevel declaration order; reordering the enum changes what gets filtered.
        if (level.ordinal < minimumLevel.ordinal) return // drop before any IO

        val stamp = timestamp.format(Instant.now().truncatedTo(ChronoUnit.SECONDS))
        val tag = if (opCode.isNullOrEmpty()) "" else "[$opCode] "
        val line = "[$stamp] [${level.label}] $tag${redact(message)}"

        // Runs before the null check on file, so lines written before configure still reach the
        // live tail as well as stderr.
        LogStore.append(line) // live tail keeps flowing even if the file is flaky

        val target = file ?: run {
            System.err.println(line)
            return
        }
        synchronized(writeLock) {
            runCatching { target.appendText(line + "\n") }
                .onFailure { System.err.println(line) }
            // The counter also goes up when the append fails, so the size check still runs on
            // schedule.
            writesSinceCheck++
            if (writesSinceCheck >= policy.checkEvery) {
                writesSinceCheck = 0
                enforcePolicy(target)
            }
        }
    }

    /** Logs [message] only the first time [key] is seen (until forgotten). */
    fun logOnce(key: String, level: LogLevel, message: String) {
        // add returns true only for a new key, so only one of several racing callers logs the
        // message.
        val first = synchronized(loggedOnce) { loggedOnce.add(key) }
        if (first) log(level, message)
    }

    /** Logs [message] when [value] differs from the last logged [value] for [key]. */
    fun logOnceByValue(key: String, value: String, level: LogLevel, message: String) {
        val changed = synchronized(loggedValues) {
            // put returns the previous value, so a key seen for the first time (null) always
            // counts as changed and is logged.
            loggedValues.put(key, value) != value
        }
        if (changed) log(level, message)
    }

    fun hasLoggedKey(key: String): Boolean = synchronized(loggedOnce) { key in loggedOnce }

    fun forgetLogOnce(key: String) {
        synchronized(loggedOnce) { loggedOnce.remove(key) }
        synchronized(loggedValues) { loggedValues.remove(key) }
    }

    fun infoOnce(key: String, message: String) = logOnce(key, LogLevel.INFO, message)
    fun debugOnce(key: String, message: String) = logOnce(key, LogLevel.DEBUG, message)
    fun warningOnce(key: String, message: String) = logOnce(key, LogLevel.WARNING, message)
    fun errorOnce(key: String, message: String) = logOnce(key, LogLevel.ERROR, message)

    /** The full persisted log contents, or empty when nothing has been written. */
    fun readLog(): String {
        val f = file?.takeIf { it.exists() } ?: return ""
        return runCatching { f.readText() }.getOrDefault("")
    }

    /** Truncates the persisted log file and clears the live in-memory log. */
    fun clearLog() {
        // Takes the write lock so a compaction cannot move its temp file over the file after it
        // has been truncated.
        synchronized(writeLock) {
            file?.let { f -> runCatching { f.writeText("") } }
        }
        LogStore.clear()
    }

    /**
     * Scrubs credentials and network identifiers from [message] before it is
     * written. URLs keep only scheme and path; the host is replaced and the
     * query dropped. Secret-looking params and NSErrorFailingURL keys are
     * redacted; emails, DDNS hostnames, and IPv4 addresses are replaced with
     * stable markers.
     */
    fun redact(message: String): String {
        // Runs first so the host and query are gone before the later patterns see the text, and a
        // secret in a query string is dropped with the rest of the query.
        var out = URL.replace(message) { m -> "${m.groupValues[1]}[REDACTED]${m.groupValues[3]}" }
        // The negative lookahead skips values already marked, so passing an already redacted line
        // through again leaves it as it is.
        out = SECRET_PARAM.replace(out) { m -> "${m.groupValues[1]}=[REDACTED]" }
        out = EMAIL.replace(out, "[REDACTED-EMAIL]")
        out = DDNS_HOST.replace(out, "[REDACTED-HOST]")
        out = IPV4.replace(out, "[REDACTED-IP]")
        out = FAILING_URL.replace(out, "NSErrorFailingURLKey=[REDACTED]")
        return out
    }

    /**
     * Compacts [target] when it exceeds the policy budget: keep the newest
     * `keepBytes`, drop the first (partial) line, then replace the file
     * atomically via a temp file.
     */
    private fun enforcePolicy(target: File) {
        // length() gives 0 for a missing file, so the exists check below is a second guard and not
        // the only one.
        val size = target.length()
        if (!target.exists() || size <= policy.maxBytes) return
        runCatching {
            // Assumes keepBytes fits in an Int and is smaller than size. The seek offset is size -
            // keepBytes.
            val tail = ByteArray(policy.keepBytes.toInt())
            RandomAccessFile(target, "r").use { raf ->
                raf.seek(size - tail.size)
                raf.readFully(tail)
            }
            // Drop the leading partial line so the retained log starts on a boundary.
            val start = tail.indexOf('\n'.code.toByte()).let { if (it < 0) 0 else it + 1 }
            val temp = File(target.parentFile, target.name + ".tmp")
            temp.writeBytes(tail.copyOfRange(start, tail.size))
            // Goes through a temp file so a failed compaction leaves the old log in place. Any
            // exception is swallowed by runCatching.
            Files.move(
                temp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        }
    }

    /**
     * Group 1 is the scheme, 2 the host, 3 the path and 4 the query. The replacement keeps only
     * groups 1 and 3.
     */
    private val URL = Regex("""(https?://)([^/\s?#]+)(/[^\s?]*)?(\?[^\s]*)?""")
    private val SECRET_PARAM = Regex(
        """\b(api[_-]?key|apikey|access[_-]?token|auth[_-]?token|refresh[_-]?token|token|secret|password|passwd|pwd|signature|sig)=(?!\[REDACTED\])[^&\s,;)\]"']+""",
        RegexOption.IGNORE_CASE,
    )
    private val DDNS_HOST = Regex(
        """\b[a-zA-Z0-9][-a-zA-Z0-9]*\.(eero\.online|duckdns\.org|ddns\.net|no-ip\.com|hopto\.org|zapto\.org|sytes\.net|myfritz\.net|synology\.me|tailscale\.net|ts\.net)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    private val IPV4 = Regex("""\b\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}(:\d+)?\b""")
    private val FAILING_URL = Regex("""NSErrorFailingURL(?:String)?Key=\S+""")
}
