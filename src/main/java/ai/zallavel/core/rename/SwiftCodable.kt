/*
 * Converts UUIDs, file URLs and dates to and from the forms Foundation's default Codable encoding
 * uses. Dates are a Double of seconds since 2001-01-01, and date reverses dateValue by splitting
 * off the whole seconds. writeAtomically writes the text to a uniquely named temp file beside the
 * target and moves it over the target with retries. When the target appears held open it falls
 * back to a plain copy, and the temp file is deleted in every case.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger

import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID

import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Helpers matching Swift's default Codable encodings.
 */
object SwiftCodable {
    /** Foundation's reference date: 2001-01-01T00:00:00Z, as Unix seconds. */
    private const val REFERENCE_DATE_OFFSET = 978307200L

    private const val NANOS_PER_SECOND = 1_000_000_000.0

    /** `UUID.uuidString`: Foundation emits uppercase. */
    fun uuidString(id: UUID): String = id.toString().uppercase()

    /** `URL.absoluteString`: percent-encoded absolute file URL. */
    fun urlString(file: File): String = file.absoluteFile.toPath().toUri().toASCIIString()

    /**
     * Expects an absolute file: URI such as urlString produces; other forms make the File
     * constructor throw IllegalArgumentException.
     */
    fun file(urlString: String): File = File(URI(urlString))

    /** Default `Date` encoding: seconds since 2001-01-01. */
    fun dateValue(instant: Instant): Double =
        instant.epochSecond - REFERENCE_DATE_OFFSET + instant.nano / NANOS_PER_SECOND

    fun date(value: Double): Instant {
        val total = value + REFERENCE_DATE_OFFSET
        // floor, not truncation, keeps the nanosecond part non-negative for negative totals: a
        // total of -1.25 gives seconds -2 and nanos 750000000.
        val seconds = floor(total)
        return Instant.ofEpochSecond(seconds.toLong(), ((total - seconds) * NANOS_PER_SECOND).roundToLong())
    }

    /** Writes via a temp file and a move, retried while the target may be held open. */
    fun writeAtomically(
        target: File,
        text: String,
        windows: Boolean = PathRules.isWindowsHost,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
        mover: (File, File) -> Unit = { source, destination ->
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        },
    ) {
        target.parentFile?.mkdirs()
        // The temp file sits in the target's directory so ATOMIC_MOVE stays within one directory,
        // and the random UUID keeps concurrent writers from sharing a temp name.
        val temp = File(target.parentFile, ".${target.name}.${UUID.randomUUID()}.tmp")
        try {
            temp.writeText(text)
            try {
                // A failing move is retried only while mayBeHeldOpen judges the error retryable,
                // using the delays in writeRetryDelaysMillis.
                PathRules.retrying(
                    delaysMillis = PathRules.writeRetryDelaysMillis,
                    retryable = { PathRules.mayBeHeldOpen(it, windows) },
                    sleep = sleep,
                ) {
                    mover(temp, target)
                }
            } catch (e: IOException) {
                // Once retries are exhausted, a target that still looks held open gets a
                // non-atomic copy; any other IOException is rethrown unchanged.
                if (!PathRules.mayBeHeldOpen(e, windows)) throw e
                // The target may be held open by another program; copy over it instead.
                try {
                    Files.copy(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } catch (error: IOException) {
                    // Logs the reason from the original move failure but rethrows the copy error.
                    val reason = (e as? FileSystemException)?.reason ?: e
                    AppLogger.warning("Could not write '${target.path}': it is open in another program ($reason)")
                    throw error
                }
            }
        } finally {
            // Also runs on success: after a successful move the temp path no longer exists, and
            // delete just returns false.
            temp.delete()
        }
    }
}
