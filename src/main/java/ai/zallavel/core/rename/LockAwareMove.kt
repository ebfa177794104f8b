package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.nio.file.CopyOption
import java.nio.file.FileSystemException

/**
 * Moves a file onto `target`, retrying with the move backoff delays while the failure looks like
 * another handle still holding the file open (judged per host through `windows`). A sharing violation
 * that outlasts the retries surfaces as [RenamerError.FileInUse].
 *
 * The sleep and the mover are injectable; by default the move goes through [StagedMove] with the
 * given `options`.
 */
internal object LockAwareMove {
    fun move(
        source: File,
        target: File,
        options: Array<CopyOption> = emptyArray(),
        windows: Boolean = PathRules.isWindowsHost,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
        mover: (File, File) -> Unit = { s, t -> StagedMove.move(s, t, options) },
    ) {
        // Retries cover only failures that mayBeHeldOpen judges transient for this host; any other
        // throwable propagates on the first attempt.
        try {
            PathRules.retrying(
                PathRules.moveRetryDelaysMillis,
                retryable = { throwable -> PathRules.mayBeHeldOpen(throwable, windows) },
                sleep = sleep,
                onRetry = { attempt, throwable ->
                    val reason = (throwable as? FileSystemException)?.reason ?: throwable
                    AppLogger.warning(
                        "Move of '${source.name}' refused ($reason); waiting before attempt ${attempt + 1}",
                    )
                },
            ) { mover(source, target) }
        } catch (error: FileSystemException) {
            // Reached only after the retries run out or a non-transient failure occurs; a sharing
            // violation becomes FileInUse, and every other FileSystemException is rethrown
            // unchanged.
            if (PathRules.isSharingViolation(error)) throw RenamerError.FileInUse(source.name)
            throw error
        }
    }
}
