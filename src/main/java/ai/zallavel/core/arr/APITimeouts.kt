package ai.zallavel.core.arr

/**
 * Shared per-request timeout tiers for the REST clients. Named tiers keep the
 * intent visible at the call site.
 */
object APITimeouts {
    /**
     * Values are in seconds only by call-site convention; the type carries no unit, so pair each
     * tier with its unit where it is used.
     */
    const val HEALTH_CHECK: Long = 5
    const val CONNECTIVITY_TEST: Long = 2
    const val STANDARD: Long = 10
    const val PLEX_DETAIL: Long = 15
    const val SESSION_DEFAULT: Long = 30
    const val BACKGROUND_SYNC: Long = 60
}
