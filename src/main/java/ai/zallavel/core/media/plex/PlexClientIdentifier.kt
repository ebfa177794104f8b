/*
 * Gives a stable client identifier: a random uppercase UUID made on first request and saved in the
 * store, so later calls reuse it.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore

import java.util.Locale
import java.util.UUID

class PlexClientIdentifier(private val defaults: KeyValueStore) {
    /**
     * Makes the read-then-save one step, so two first calls on this instance can't store different
     * identifiers.
     */
    private val lock = Any()

    /** The identifier, created and stored on first use. */
    fun value(): String = synchronized(lock) {
        defaults.getString(KEY, null) ?: UUID.randomUUID().toString()
            .uppercase(Locale.ROOT).also { defaults.edit().putString(KEY, it).commit() }
    }

    companion object {
        const val KEY = "com.orgo.mediamanager.plexClientIdentifier"
    }
}
