package ai.zallavel.core.server

import ai.zallavel.core.net.HttpResponse
import org.json.JSONArray

// Shared helpers for the server clients.

/** Max records per bulk batch request. */
internal const val SERVER_MAX_BATCH_SIZE = 500

/** Current time as epoch seconds. */
internal fun nowEpochSeconds(): Double = System.currentTimeMillis() / 1000.0

/** Require a JSON array field on an object response, else throw [InvalidServerResponseException]. */
internal fun HttpResponse.requiredArray(key: String, path: String): JSONArray =
    this.body?.optJSONArray(key) ?: throw InvalidServerResponseException(path)
