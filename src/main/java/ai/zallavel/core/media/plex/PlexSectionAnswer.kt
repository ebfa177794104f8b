package ai.zallavel.core.media.plex

import ai.zallavel.core.media.MediaHttpResponse

/**
 * A library section fetch: the HTTP response plus the parsed items.
 */
class PlexSectionAnswer(val response: MediaHttpResponse, val metadata: List<Map<String, Any?>>) {
    /** True when the response reports success. */
    val accepted: Boolean get() = response.isSuccess
}
