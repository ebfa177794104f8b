package ai.zallavel.core.arr

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl
import org.json.JSONObject

/**
 * Each download holds one permit from downloadGate, so the number of downloads running at once is
 * capped by the semaphore's permit count.
 */
suspend fun downloadTrashJsonPair(
    downloadGate: Semaphore,
    fileName: String,
    base: MediaServerServiceBase,
    downloadURL: HttpUrl
): Pair<String, JSONObject?> = downloadGate.withPermit {
    // Pairing the result with fileName lets concurrent results be matched back to their files; a
    // failed download pairs with null.
    fileName to base.downloadTRaSHJSON(downloadURL)
}
