package ai.zallavel.core.identity

/**
 * Persistent account state: the sealed refresh token and the email shown in the sign-in UI.
 * Writes use `commit()` rather than `apply()`.
 */
class AccountStore(
    private val prefs: KeyValueStore,
    private val sealer: SecretSealer,
) {
    /** The sealed refresh token's plaintext, or null if none is stored. */
    fun refreshToken(): String? =
        prefs.getString(KEY_REFRESH, null)?.let(sealer::open)

    /** The signed-in account's email, for display. Null when none is stored. */
    val email: String?
        get() = prefs.getString(KEY_EMAIL, null)

    /**
     * The part of the refresh token before the first `.`, which identifies the session without
     * carrying the secret. Null if there is no token or no such part.
     */
    fun sessionId(): String? =
        refreshToken()?.substringBefore('.', "")?.ifEmpty { null }

    /**
     * The token is sealed before it is stored, so the plaintext never reaches the preferences
     * file. commit() writes synchronously before returning.
     */
    fun writeRefreshToken(token: String) {
        prefs.edit().putString(KEY_REFRESH, sealer.seal(token)).commit()
    }

    /**
     * A null or blank email removes the key rather than storing an empty value, so the email
     * getter returns null.
     */
    fun writeEmail(email: String?) {
        val editor = prefs.edit()
        if (email.isNullOrBlank()) editor.remove(KEY_EMAIL) else editor.putString(KEY_EMAIL, email)
        editor.commit()
    }

    /**
     * Stash the identity token received at a migration claim, keyed by the old user ID. Sealed
     * like the refresh token, since it's a credential.
     */
    fun writeMigrationToken(oldUserId: String, legacyToken: String) {
        // Each old user ID gets its own key, so tokens for different migrations never overwrite
        // each other.
        prefs.edit().putString(MIGRATION_KEY_PREFIX + oldUserId, sealer.seal(legacyToken)).commit()
    }

    /**
     * Returns null when no token is stored for this ID; otherwise it is opened the same way as the
     * refresh token.
     */
    fun migrationToken(oldUserId: String): String? =
        prefs.getString(MIGRATION_KEY_PREFIX + oldUserId, null)?.let(sealer::open)

    /** Drop a used migration token. */
    fun forgetMigrationToken(oldUserId: String) {
        prefs.edit().remove(MIGRATION_KEY_PREFIX + oldUserId).commit()
    }

    /**
     * Clears every key in this store, including any stashed migration tokens, not just the refresh
     * token and email.
     */
    fun clear() {
        prefs.edit().clear().commit()
    }

    companion object {
        /** The preferences file name. */
        const val PREFERENCES_NAME: String = "zallavel.account"

        /** The Keystore alias of the key that seals the refresh token. */
        const val KEY_ALIAS: String = "zallavel.account.refresh"

        /**
         * Renaming these keys orphans values already on disk.
         */
        private const val KEY_REFRESH = "refresh_ciphertext"
        private const val KEY_EMAIL = "email"
        private const val MIGRATION_KEY_PREFIX = "migration_token."
    }
}
