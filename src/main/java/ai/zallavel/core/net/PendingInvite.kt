package ai.zallavel.core.net

/**
 * A pending invite with its [code] and display [name]. [expiresAt] is unix SECONDS
 * (null = permanent).
 */
data class PendingInvite(
    val id: String,
    val code: String,
    val name: String,
    val expiresAt: Double? = null
) {
    /**
     * True when the invite has a finite expiry that is before [nowSeconds] (defaults to now).
     */
    fun isExpired(nowSeconds: Double = System.currentTimeMillis() / 1000.0): Boolean {
        // A null expiry never expires.
        val exp = expiresAt ?: return false
        // Strict comparison: an invite whose expiry equals nowSeconds still counts as valid.
        return exp < nowSeconds
    }
}
