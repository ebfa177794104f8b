package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore

/** In-memory [KeyValueStore] for the pipeline tests; commit applies the batch at once. */
class MemoryStore : KeyValueStore {
    val values = HashMap<String, Any>()

    override fun getString(key: String, default: String?): String? = values[key] as? String ?: default
    override fun getLong(key: String, default: Long): Long = values[key] as? Long ?: default
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, default: Set<String>?): Set<String>? = values[key] as? Set<String> ?: default

    override fun edit(): KeyValueStore.Editor = object : KeyValueStore.Editor {
        private val puts = HashMap<String, Any?>()
        private var clear = false
        override fun putString(key: String, value: String?) = apply { puts[key] = value }
        override fun putLong(key: String, value: Long) = apply { puts[key] = value }
        override fun putStringSet(key: String, value: Set<String>?) = apply { puts[key] = value?.toSet() }
        override fun remove(key: String) = apply { puts[key] = null }
        override fun clear() = apply { clear = true }
        override fun commit(): Boolean {
            synchronized(values) {
                if (clear) values.clear()
                for ((k, v) in puts) if (v == null) values.remove(k) else values[k] = v
            }
            return true
        }
    }
}
