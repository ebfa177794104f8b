package ai.zallavel.core.lists

import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.server.CuratedListException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/** Debounced preview: waits 600 ms unless [immediately], then applies the result only if the filter is unchanged. */
private suspend fun CoroutineScope.schedulePreview(
    immediately: Boolean,
    editor: CuratedListEditor,
    filter: CuratedListFilter,
) {
    // The delay is where a newer filter cancels this run, so rapid edits send only the last
    // request.
    if (!immediately) delay(600)
    try {
        val p = editor.store.preview(filter)
        if (isActive && filter == editor.s.filter) {
            editor.mutable.update { it.copy(preview = p, previewLoading = false, previewError = null) }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation by a newer preview is not shown as a preview error.
        throw e
    } catch (e: Exception) {
        // A failure for an outdated filter is dropped, leaving the state owned by the newer
        // request.
        if (filter != editor.s.filter) return
        // A server refusal is shown as a refusal message, not as an inline preview error.
        if (e is CuratedListException.Invalid) {
            val msg = e.message.orEmpty()
            editor.showRefusal(msg)
            editor.mutable.update { it.copy(previewLoading = false, previewError = null) }
        } else {
            editor.mutable.update {
                it.copy(previewLoading = false, previewError = e.localizedDescriptionText())
            }
        }
    }
}
