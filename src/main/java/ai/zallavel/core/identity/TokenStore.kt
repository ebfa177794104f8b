package ai.zallavel.core.identity

/**
 * Persists the auth token, sealed at rest by [SecretSealer].
 *
 * Only the ciphertext and expiry live in [KeyValueStore]; the cleartext token is never written.
 * [read] yields a token that is neither expired nor due for renewal.
 */
class TokenStore(
    private val prefs: KeyValueStore,
    private val sealer: SecretSealer,
) {
    fun read(): AuthToken? {
        val token = readUnexpired() ?: return null
        // A token inside the renewal margin is treated as absent so callers renew before it
        // lapses.
        if (token.renewDue()) return null
        return token
    }

    /**
     * Reads the stored token only while it remains unexpired. Unlike [read], this may return a token
     * that is already due for renewal.
     */
    fun readUnexpired(): AuthToken? {
        val packed = prefs.getString(KEY_CIPHERTEXT, null) ?: return null
        val expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L)
        // A missing expiry reads as 0, so a ciphertext without one is always treated as expired.
        if (expiresAt <= System.currentTimeMillis()) return null

        val clear =
            sealer.open(packed) ?: run {
                // Undecryptable: drop the stored token.
                clear()
                return null
            }
        return AuthToken(clear, expiresAt)
    }

    fun write(
        token: String,
        expiresInSeconds: Long,
    ) {
        // Non-positive lifetimes store an expiry of "now".
        val lifetimeMillis = if (expiresInSeconds > 0L) expiresInSeconds * MILLIS_PER_SECOND else 0L
        val expiresAtMillis = System.currentTimeMillis() + lifetimeMillis
        prefs
            .edit()
            .putString(KEY_CIPHERTEXT, sealer.seal(token))
            .putLong(KEY_EXPIRES_AT, expiresAtMillis)
            .commit()
    }

    fun clear() {
        // Clears the entire backing store, so this store must hold nothing but the token entries.
        prefs.edit().clear().commit()
    }

    companion object {
        /** The backing preferences file. */
        const val PREFERENCES_NAME = "zallavel.token"

        // Alias of the key that seals the token.
        const val KEY_ALIAS = "zallavel.auth.token"
        private const val KEY_CIPHERTEXT = "token_ciphertext"
        private const val KEY_EXPIRES_AT = "token_expires_at"

        /**
         * Renewal margin before expiry: 5 minutes.
         */
        const val RENEW_MARGIN_MILLIS = 5L * 60L * 1000L
        private const val MILLIS_PER_SECOND = 1000L
    }
}
