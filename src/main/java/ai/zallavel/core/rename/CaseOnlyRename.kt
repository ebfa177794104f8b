package ai.zallavel.core.rename

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/** Guard for renames that only change the letter case of a file name. */
internal object CaseOnlyRename {
    /**
     * True when [source] -> [destination] is a case-only rename of the SAME file (e.g.
     * e-abc.jpg -> E-abc.jpg on a case-insensitive filesystem). Compares absolute,
     * normalized paths.
     */
    fun applies(source: File, destination: File): Boolean {
        val src = source.absoluteFile.normalize().path
        val dst = destination.absoluteFile.normalize().path
        // Identical paths are not a case change, so equal strings return false here.
        if (!differsOnlyInCase(src, dst)) return false
        // A missing destination cannot be the same file, so the rename is not case-only.
        if (!destination.exists()) return false
        // Verify against the filesystem: only a case-insensitive filesystem resolves both
        // names to one file. On a case-sensitive volume two paths differing only in case
        // are DIFFERENT files.
        return try {
            // On a case-sensitive volume the two paths are different files, so this returns false
            // even when both exist.
            Files.isSameFile(source.toPath(), destination.toPath())
        } catch (e: Exception) {
            false
        }
    }

    /** Filesystem-independent check: paths differ only in letter case. */
    fun differsOnlyInCase(a: String, b: String): Boolean =
        a != b && a.equals(b, ignoreCase = true)
}

/** File moves that need more than one step. */
internal object FileOps {
    /**
     * Renames [from] to [to] where the names differ only in letter case. A case-insensitive
     * filesystem treats both names as one file, so a direct move may be refused or do nothing;
     * the file first takes a temporary name beside it and then the final one.
     */
    fun twoStepCaseRename(from: File, to: File) {
        val parent = from.absoluteFile.parentFile
        val temporary = File(parent, ".${from.name}.${UUID.randomUUID()}.case")
        Files.move(from.toPath(), temporary.toPath(), StandardCopyOption.ATOMIC_MOVE)
        try {
            Files.move(temporary.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            // Put the file back under its old name so a failed rename loses nothing.
            Files.move(temporary.toPath(), from.toPath(), StandardCopyOption.ATOMIC_MOVE)
            throw e
        }
    }
}
