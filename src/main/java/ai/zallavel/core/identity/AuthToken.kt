package ai.zallavel.core.identity

/** An authenticated token for API calls. Short-lived; renewed before it expires. */
data class AuthToken(
    val value: String,
    /** Epoch millis after which the token is invalid. */
    val expiresAtMillis: Long,
) {
    /** True when the token should be renewed, i.e. when 5 minutes or less remain. */
    fun renewDue(nowMillis: Long = System.currentTimeMillis()): Boolean =
        (expiresAtMillis - nowMillis) <= 5 * 60 * 1000L
}
