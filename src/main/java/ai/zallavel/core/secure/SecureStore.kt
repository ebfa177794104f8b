package ai.zallavel.core.secure

/**
 * Secret storage keyed by account.
 *
 * A [write] reports whether the value actually reached the store, so the caller can
 * tell a failed write from a successful one.
 */
interface SecureStore {
    /**
     * Null when nothing is stored under the account.
     */
    fun read(account: String): String?
    fun write(account: String, value: String): Boolean
    /**
     * Returns nothing, so callers cannot tell whether removal succeeded.
     */
    fun delete(account: String)
}
