/*
 * Holds a sign-in code with its state, parsed from a raw string, and an optional message.
 */
package ai.zallavel.core.media.jellyfin

/**
 * Where a pending sign-in stands.
 */
data class JellyfinQuickConnectStatus(
    val code: String,
    val state: State,
    val message: String?,
) {
    enum class State(val raw: String) {
        PENDING("pending"),
        APPROVED("approved"),
        FAILED("failed"),
        EXPIRED("expired");

        companion object {
            /**
             * Matching is exact and case-sensitive: any other string, such as "Pending", gives
             * null.
             */
            fun of(raw: String): State? = entries.firstOrNull { it.raw == raw }
        }
    }
}
