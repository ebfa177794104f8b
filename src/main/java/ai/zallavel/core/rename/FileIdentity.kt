package ai.zallavel.core.rename

import java.io.File
import java.nio.file.FileStore
import java.nio.file.Files

/**
 * Which volume (file store) a path is on.
 */
object FileIdentity {
    fun store(path: File): FileStore? {
        // The path may not exist yet: walk up to the nearest existing ancestor and
        // ask for its store instead.
        var p: File? = path.absoluteFile
        // Walking up ends at null only when no ancestor exists, and then the store is unknown.
        while (p != null && !p.exists()) p = p.parentFile
        val base = p ?: return null
        // Files.getFileStore can throw on an inaccessible path; that also yields null.
        return runCatching { Files.getFileStore(base.toPath()) }.getOrNull()
    }

    /** True when two paths are on the same volume. Unknown is null. */
    fun sameVolume(a: File, b: File): Boolean? {
        val sa = store(a) ?: return null
        val sb = store(b) ?: return null
        // Either store unknown gives null rather than false, so callers must not read null as
        // "different".
        return sa == sb
    }
}
