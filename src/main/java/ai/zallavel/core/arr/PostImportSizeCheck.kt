package ai.zallavel.core.arr

/**
 * The post-import size guard: decides whether a just-imported file is so far below a bitrate floor
 * for its runtime that it is probably a corrupt partial download, and names the per-item retry key.
 */
object PostImportSizeCheck {

    // Post-import size floor: a movie/episode smaller than this many bytes per minute of runtime is
    // treated as a corrupt/partial download.
    const val minimumBytesPerMinute: Long = 2_500_000L // ~2.5 MB/min

    // The floor used when the runtime is unknown, and the upper cap of the per-minute floor.
    const val flatMinimumBytes: Long = 300_000_000L // 300 MB

    // How many times a smaller-than-minimum import is replaced before giving up.
    const val maxReplacements = 2

    // Retry key for the smaller-than-minimum recovery of an item.
    fun retryKey(itemKey: String): String = "$itemKey-smallfile"

    /** The byte floor for a file of [runtimeMinutes] (the flat 300 MB floor when the runtime is unknown). */
    fun minimumBytes(runtimeMinutes: Int?): Long {
        // Null and non-positive runtimes both fall back to the flat floor.
        val minutes = runtimeMinutes ?: 0
        if (minutes <= 0) return flatMinimumBytes
        // The cap means runtimes of 120 minutes and up all share the 300 MB floor; 60 minutes
        // gives 150 MB.
        return minOf(flatMinimumBytes, minutes.toLong() * minimumBytesPerMinute)
    }

    /** A file is suspiciously small only when it's positive but under the floor — unknown size is never small. */
    fun isSuspiciouslySmall(sizeOnDisk: Long, runtimeMinutes: Int?): Boolean {
        // A size of zero or less is treated as unknown, not as tiny, so it never triggers a
        // replacement.
        if (sizeOnDisk <= 0) return false
        return sizeOnDisk < minimumBytes(runtimeMinutes)
    }
}
