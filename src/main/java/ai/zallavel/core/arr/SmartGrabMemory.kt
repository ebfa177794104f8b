package ai.zallavel.core.arr

// Pure value logic for the Smart Grab memory map: pruning it down to the
// items still being kept, and forgetting a single item. Plain JVM, no
// android.*.
object SmartGrabMemory {

    // Keep only the entries whose key contains ANY of the kept ids as a
    // substring. An empty keep set drops everything.
    fun <V> pruned(memory: Map<String, V>, keeping: Set<String>): Map<String, V> {
        // Short-circuit needed: with no kept ids, any() would still drop everything, but this
        // skips the scan and makes the empty-set rule explicit.
        if (keeping.isEmpty()) return emptyMap()
        return memory.filterKeys { key -> keeping.any { key.contains(it) } }
    }

    // Drop every entry whose key contains the given item as a substring.
    fun <V> forgetting(memory: Map<String, V>, item: String): Map<String, V> =
        memory.filterKeys { !it.contains(item) }
}
