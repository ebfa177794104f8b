package ai.zallavel.core.server

/** Carries the HTTP status code of a failed pipeline server response. */
class PipelineServerException(val statusCode: Int) : Exception("Pipeline server error (HTTP $statusCode)")
