package ai.zallavel.core.logging

/** Bounds the persisted log file; see [AppLogger.configure]. */
data class LogFilePolicy(
    /** Compact once the file exceeds this many bytes. */
    val maxBytes: Long,
    /** Bytes of the newest content retained after compaction. */
    val keepBytes: Long,
    /** Re-check the size thresholds every N writes. */
    val checkEvery: Int,
) {
    companion object {
        /**
         * Desktop example: compaction begins past 20,971,520 bytes and leaves at most 15,728,640.
         */
        private const val MIB = 1024L * 1024L

        /** Desktop: 20 MiB cap, keep newest 15 MiB, re-check every 100 lines. */
        val DESKTOP = LogFilePolicy(maxBytes = 20 * MIB, keepBytes = 15 * MIB, checkEvery = 100)
    }
}
