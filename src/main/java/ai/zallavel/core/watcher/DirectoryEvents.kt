package ai.zallavel.core.watcher

import java.io.File
import java.io.IOException

/**
 * OS-level directory observation. Where the platform cannot observe a
 * directory, registration fails with an error instead of hanging; this layer
 * simply reports it.
 */
interface DirectoryEvents {
    /**
     * Starts observing [directory] (top level, creates and deletions).
     *
     * [onChange] fires off the calling thread, at most once per processed
     * batch of events, and it is the consumer's job to debounce bursts.
     * Returns the registration as an [AutoCloseable]; closing it stops
     * delivery for that directory.
     *
     * @throws IOException when the OS cannot observe the directory.
     */
    @Throws(IOException::class)
    fun watch(directory: File, onChange: () -> Unit): AutoCloseable
}
