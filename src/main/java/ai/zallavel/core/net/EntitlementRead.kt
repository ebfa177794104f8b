package ai.zallavel.core.net

/**
 * The outcome of reading the account's entitlement.
 *
 * [serverDateMs] rides along on every state, so the server's clock can be read
 * even when no entitlement was returned.
 */
sealed interface EntitlementRead {
    /** Server date of the response, epoch ms, or null when it is not known. */
    val serverDateMs: Long?

    /** The entitlement was read. */
    data class Confirmed(
        val entitlement: Entitlement,
        override val serverDateMs: Long?,
    ) : EntitlementRead

    /** The device is signed out. */
    data class SignedOut(override val serverDateMs: Long?) : EntitlementRead

    /**
     * The read did not succeed. [status] is the response status, or null when
     * there was no response at all.
     */
    data class Failed(
        val status: Int?,
        override val serverDateMs: Long?,
    ) : EntitlementRead
}
