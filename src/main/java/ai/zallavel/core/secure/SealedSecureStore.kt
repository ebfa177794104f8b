package ai.zallavel.core.secure

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.identity.SecretSealer

/**
 * A [SecureStore] that keeps each secret sealed at rest.
 *
 * Every value is sealed by the [SecretSealer] before it is written, so the plaintext secret
 * never sits in the backing store; reads open it again.
 *
 * Writes and deletes commit synchronously.
 */
class SealedSecureStore(
    private val store: KeyValueStore,
    private val sealer: SecretSealer,
) : SecureStore {

    /**
     * A missing entry yields null without calling the sealer; only stored, sealed values are
     * opened.
     */
    override fun read(account: String): String? = store.getString(account, null)?.let { sealer.open(it) }

    /**
     * The sealed form, never the plaintext, is what reaches the backing store; commit's result
     * becomes the success flag.
     */
    override fun write(account: String, value: String): Boolean =
        store.edit().putString(account, sealer.seal(value)).commit()

    override fun delete(account: String) {
        // Commits synchronously; its result is not reported.
        store.edit().remove(account).commit()
    }
}
