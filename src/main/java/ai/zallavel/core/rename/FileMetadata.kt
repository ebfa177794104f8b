package ai.zallavel.core.rename

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant

/**
 * What conflict detection compares between files that would take the same name: size and
 * creation date read from disk, and quality, source, codec and resolution read from the release
 * name. Read once when the file is wrapped, so a strategy ranks every file on the same facts.
 */
class FileMetadata(file: File) {
    /** Size in bytes; 0 when it could not be read (see [sizeKnown]). */
    val size: Long
    /** False when the file could not be read, so size comparisons leave it out. */
    val sizeKnown: Boolean
    /** Creation time, falling back to the modification time and then to the epoch. */
    val creationDate: Instant
    /**
     * These three are taken from the file name only, never from the content.
     */
    val quality: VideoQuality? = VideoQuality.detect(file.name)
    val source: VideoSource? = VideoSource.detect(file.name)
    val codec: VideoCodec? = VideoCodec.detect(file.name)
    /** The resolution tag as written in the name ("1080p", "2160p"), or null. */
    val resolution: String? = resolutionTag.find(file.name)?.value?.lowercase()

    init {
        var readSize = 0L
        var known = false
        var created = Instant.EPOCH
        try {
            val attrs = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            readSize = attrs.size()
            // A directory or other non-regular file keeps sizeKnown false, so its size is left out
            // of comparisons.
            known = attrs.isRegularFile
            // The modification time stands in when no creation time is available.
            created = (attrs.creationTime() ?: attrs.lastModifiedTime()).toInstant()
        } catch (_: IOException) {
        } catch (_: SecurityException) {
        }
        size = readSize
        sizeKnown = known
        creationDate = created
    }

    companion object {
        /**
         * The lookarounds reject a tag glued to letters or digits, as in "x1080p" or "1080px". The
         * "i" suffix also matches interlaced tags like "1080i".
         */
        private val resolutionTag = Regex("(?i)(?<![0-9a-z])(480|576|720|1080|2160|4320)[pi](?![0-9a-z])")

        /**
         * Whether [a] should beat [b] on size: the larger one when [largerWins], else the smaller.
         * A file of unknown size never wins against one of known size, and two unknown sizes keep
         * the incumbent.
         */
        fun sizeWins(a: FileMetadata, b: FileMetadata, largerWins: Boolean): Boolean = when {
            // Checked before b, so when both sizes are unknown a never wins and the incumbent
            // stays.
            !a.sizeKnown -> false
            !b.sizeKnown -> true
            largerWins -> a.size > b.size
            else -> a.size < b.size
        }
    }
}
