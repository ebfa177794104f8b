package ai.zallavel.core.identity

/**
 * Seals short secrets at rest.
 *
 * Used by [TokenStore].
 */
interface SecretSealer {
    /** Seals [plaintext] to a persistable string. */
    fun seal(plaintext: String): String

    /** Opens a previously [seal]ed string, or null if it is undecryptable. */
    fun open(packed: String): String?
}
