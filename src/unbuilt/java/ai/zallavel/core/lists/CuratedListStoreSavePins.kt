package ai.zallavel.core.lists

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

/**
 * Saves the pinned ids once [previous] has finished, then applies the lists the server returns.
 */
internal suspend fun CuratedListStore.runSavePins(previous: Job?, ids: List<String>, generation: Int) {
    // Waits for the earlier save so pin saves reach the server in the order they were started.
    previous?.join()
    try {
        val saved = client.savePins(ids).map { CuratedList.parse(it) }
        // Apply only if no newer pin pass started while this one was saving.
        if (generation == pinGeneration) {
            for (published in saved) replace(published)
            mutable.update { it.copy(pinPushSaved = null) }
            clearPins()
        }
    } catch (cause: CancellationException) {
        // Rethrown so cancelling the caller stops this save instead of being logged as a failure.
        throw cause
    } catch (cause: Exception) {
        AppLogger.warning("[CuratedLists] Saving pins failed: ${cause.localizedDescriptionText()}")
    }
    // Only the latest pass clears the in-flight push.
    if (generation == pinGeneration) pinPush = null
}
