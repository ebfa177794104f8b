package ai.zallavel.core.identity

/**
 * A small key→value store port, used for the install identity and the sealed auth token.
 *
 * The getters are nullable to mirror `SharedPreferences`; callers supply their own default.
 * [Editor.commit] reports whether the write landed.
 */
interface KeyValueStore {
    /**
     * A null default lets callers tell a missing key from a stored value.
     */
    fun getString(key: String, default: String?): String?

    fun getLong(key: String, default: Long): Long

    /**
     * Callers copy the returned set before changing it, as pendingMigrations does with toSet.
     */
    fun getStringSet(key: String, default: Set<String>?): Set<String>?

    fun edit(): Editor

    interface Editor {
        fun putString(key: String, value: String?): Editor

        fun putLong(key: String, value: Long): Editor

        fun putStringSet(key: String, value: Set<String>?): Editor

        fun remove(key: String): Editor

        /**
         * Removes every key in the store, not only those this class wrote.
         */
        fun clear(): Editor

        /** Writes synchronously and returns whether it persisted. */
        fun commit(): Boolean
    }
}
