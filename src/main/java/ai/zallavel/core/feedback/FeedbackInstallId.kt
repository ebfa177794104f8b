package ai.zallavel.core.feedback

import ai.zallavel.core.identity.KeyValueStore
import java.util.Locale
import java.util.UUID

/**
 * A random id for this app install, kept in the key-value store and created on first use.
 */
class FeedbackInstallId(private val store: KeyValueStore) {

    fun getCurrent(): String {
        val existing = store.getString(KEY, null)
        // A stored empty string counts as missing, so a fresh id replaces it.
        if (!existing.isNullOrEmpty()) return existing
        return reset()
    }

    fun reset(): String {
        val id = UUID.randomUUID().toString().uppercase(Locale.ROOT)
        // commit writes synchronously, so the id is saved before it is returned.
        store.edit().putString(KEY, id).commit()
        return id
    }

    private companion object {
        const val KEY = "ZallaVelFeedbackInstallID"
    }
}
