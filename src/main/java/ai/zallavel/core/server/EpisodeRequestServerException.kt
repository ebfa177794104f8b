package ai.zallavel.core.server

/** An episode request was rejected by the server. */
class EpisodeRequestServerException(val statusCode: Int) :
    Exception("Episode request server error (HTTP $statusCode)")
