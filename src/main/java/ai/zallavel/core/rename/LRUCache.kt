package ai.zallavel.core.rename

/**
 * A simple least-recently-used cache backed by a hash map plus a doubly linked
 * list (head = least recent, tail = most recent). Setting a value counts as a
 * use; setting `null` removes the entry. When the cache is full and a new key is
 * added, the least recently used entry is evicted first.
 *
 * Thread safety: this class is **not** internally synchronized. Callers must
 * provide their own synchronization.
 */
class LRUCache<Key : Any, Value>(private val capacity: Int) {
    /**
     * Doubly linked list node (prev/next pointers). `key` is null only for the
     * two sentinel nodes (head/tail), which are never stored in the map.
     */
    private class Node<K, V>(var key: K?, var value: V?) {
        var prev: Node<K, V>? = null
        var next: Node<K, V>? = null
    }

    private val map: HashMap<Key, Node<Key, Value>> = HashMap()
    private val head: Node<Key, Value> = Node(key = null, value = null) // least recent
    private val tail: Node<Key, Value> = Node(key = null, value = null) // most recent

    init {
        head.next = tail
        tail.prev = head
    }

    /**
     * A hit counts as a use, so a plain read moves the entry to the tail and changes which key is
     * evicted next.
     */
    operator fun get(key: Key): Value? {
        val node = map[key] ?: return null
        moveToTail(node)
        return node.value
    }

    operator fun set(key: Key, newValue: Value?) {
        if (newValue == null) {
            map.remove(key)?.let { detach(it) }
            return
        }
        map[key]?.let { existing ->
            existing.value = newValue
            moveToTail(existing)
            return
        }
        // Eviction happens only when adding a new key; updating an existing key never evicts. With
        // capacity 2 holding A then B, adding C drops A.
        if (map.size >= capacity) {
            head.next?.let { lru ->
                val k = lru.key
                // Guards an empty list, where head.next is the tail sentinel, which has no key and
                // must not be removed.
                if (lru !== tail && k != null) {
                    detach(lru)
                    map.remove(k)
                }
            }
        }
        val node = Node<Key, Value>(key, newValue)
        map[key] = node
        attachToTail(node)
    }

    fun removeAll() {
        map.clear()
        // Relinking the sentinels is enough to empty the list; the old nodes are unreachable once
        // the map is cleared.
        head.next = tail
        tail.prev = head
    }

    fun removeValue(forKey: Key): Value? {
        val node = map.remove(forKey) ?: return null
        detach(node)
        return node.value
    }

    /**
     * This is the map's live key set, not a copy, and it is in hash order, not recency order.
     */
    val keys: Collection<Key> get() = map.keys

    fun getCount(): Int = map.size

    private fun moveToTail(node: Node<Key, Value>) {
        detach(node)
        attachToTail(node)
    }

    private fun detach(node: Node<Key, Value>) {
        node.prev?.next = node.next
        node.next?.prev = node.prev
        node.prev = null
        node.next = null
    }

    private fun attachToTail(node: Node<Key, Value>) {
        // Never null: the sentinels are linked in init and detach never touches them, so tail.prev
        // is always a node.
        val lastReal = tail.prev!!
        lastReal.next = node
        node.prev = lastReal
        node.next = tail
        tail.prev = node
    }
}
