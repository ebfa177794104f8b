package ai.zallavel.core.media.plex

import ai.zallavel.core.media.MediaHttpResponse

/**
 * Reads one library section listing: fetches [url] and parses its `Metadata` items. A non-success
 * answer comes back with no items, so the caller can tell "not read" from "empty" by the status.
 */
class PlexSectionReader {
    suspend fun read(url: String, fetch: suspend (String) -> MediaHttpResponse): PlexSectionAnswer {
        val response = fetch(url)
        // The body of a failed answer is not parsed.
        if (!response.isSuccess) return PlexSectionAnswer(response, emptyList())
        // A successful answer with no Metadata array yields the same empty list as an empty
        // section.
        val metadata = PlexMediaContainer.parse(response.bytes).objects("Metadata") ?: emptyList()
        return PlexSectionAnswer(response, metadata)
    }
}
