package ai.zallavel.core.rename

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.CopyOption
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * Cross-volume moves that never show partial content at the final path.
 * `java.nio.file.Files.move` treats a cross-volume request as a non-atomic
 * copy+delete; here the copy first lands at a hidden staging name on the
 * DESTINATION volume, is checked against the source's size, and only then is
 * renamed into place and the source deleted.
 */
object StagedMove {
    /**
     * [sameVolume] decides whether the staged cross-volume path is needed;
     * [copy] performs the copy into the staging file.
     */
    fun move(
        source: File,
        target: File,
        options: Array<CopyOption> = emptyArray(),
        sameVolume: (File, File) -> Boolean? = FileIdentity::sameVolume,
        copy: (Path, Path) -> Unit = { from, to ->
            Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES)
        },
    ) {
        val destinationFolder = target.absoluteFile.parentFile ?: target.absoluteFile
        // Only a definite false from sameVolume takes the staged path; null (unknown) and
        // directories fall back to Files.move.
        if (sameVolume(source, destinationFolder) != false || !source.isFile) {
            // Same (or undetermined) volume, or not a regular file: a plain move.
            Files.move(source.toPath(), target.toPath(), *options)
        } else {
            moveAcrossVolumes(source, target, destinationFolder, options.toSet(), copy)
        }
    }

    private fun moveAcrossVolumes(
        source: File,
        target: File,
        folder: File,
        options: Set<CopyOption>,
        copy: (Path, Path) -> Unit,
    ) {
        val replace = options.contains(StandardCopyOption.REPLACE_EXISTING)
        // Checked up front so nothing is copied when the move would be refused anyway.
        if (!replace && target.exists()) throw FileAlreadyExistsException(target.path)
        val ext = target.extension.let { if (it.isEmpty()) "" else ".$it" }
        // The staging file sits in the target's own folder, so the final rename stays on one
        // volume and can be atomic.
        val staged = File(folder, ".orgo-incoming-${UUID.randomUUID().toString().uppercase()}$ext")
            .toPath()
        try {
            copy(source.toPath(), staged)
            // Only a copy of the source's full size is moved into place.
            val copied = Files.size(staged)
            val expected = Files.size(source.toPath())
            // A short copy (for example, 4096 of 8192 bytes) is rejected before it can appear
            // under the target name.
            if (copied != expected) {
                throw IOException("Copied $copied of $expected bytes of '${source.name}'")
            }
            try {
                // This move carries no REPLACE_EXISTING; whether an existing target is overwritten
                // depends on the platform's atomic rename.
                Files.move(staged, target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                // Fall back to a plain move, replacing the target only when asked to.
                if (replace) {
                    Files.move(staged, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } else {
                    Files.move(staged, target.toPath())
                }
            }
        } catch (error: Exception) {
            // Cleanup errors are swallowed so the original failure is the one that propagates.
            runCatching { Files.deleteIfExists(staged) } // never leave a partial copy behind
            throw error
        }
        // The size-checked copy is now in place. Delete the source; if that
        // fails, remove the just-landed copy so the file isn't left under both names.
        try {
            Files.delete(source.toPath())
        } catch (error: Exception) {
            // The source is still in place at this point, so removing the copy leaves a single
            // file.
            runCatching { Files.deleteIfExists(target.toPath()) }
            throw error
        }
    }
}
