package ai.zallavel.core.net

/** API failure carrying the HTTP `status` and an optional retry delay. */
class OrgoApiException(
    val status: Int,
    message: String,
    /** Seconds to wait before retrying, or null. */
    val retryAfterSeconds: Long? = null,
) : Exception(message)
