/*
 * Checks each file's duration against minimumSeconds in a separate IO coroutine, returning one
 * DurationCheckResult per file in input order.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.rename.AppRenamerEngine.DurationCheckResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

internal class DurationResultsBlock(
    private val filesToCheck: List<RenamerInputFile>,
    private val engine: AppRenamerEngine,
    private val minimumSeconds: Double
) {
    suspend operator fun invoke(scope: CoroutineScope): List<DurationCheckResult> {
        val deferred = filesToCheck.map { file ->
            scope.async(Dispatchers.IO) {
                val path = file.fileURL
                // Files whose size is unknown or still changing pass through unchecked.
                val sizeA = fileSize(path) ?: return@async DurationCheckResult(file, true, null, false)
                // Re-reading the size after two seconds detects files still being written.
                delay(2_000)
                val sizeB = fileSize(path) ?: return@async DurationCheckResult(file, true, null, false)
                if (sizeA != sizeB) return@async DurationCheckResult(file, true, null, false)
                // Cancellation is rethrown so the batch can be cancelled; any other probe failure
                // falls back to the Matroska parser.
                val probe = try { engine.mediaProbe.durationSeconds(path) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
                val duration = probe?.takeIf { it.isFinite() && it > 0 } ?: MatroskaTrackParser.parseDuration(path)
                // An unknown duration counts as passing: with minimumSeconds 60, a 45.0 result is
                // tooShort, while a null one is not.
                val tooShort = duration != null && duration < minimumSeconds
                DurationCheckResult(file, !tooShort, duration, tooShort)
            }
        }
        return deferred.awaitAll()
    }
}
