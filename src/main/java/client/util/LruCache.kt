package client.util

/**
 * Least-recently-used cache of [DoublyLinkable] values: a [HashTable] for lookup and a
 * [DoublyLinkList] for recency (front = oldest, back = newest).
 */
class LruCache(private val capacity: Int) {

    private val table: HashTable

    private val queue = DoublyLinkList()

    /**
     * Counts the slots left before eviction starts. It goes down from capacity to 0 and clear
     * resets it.
     */
    private var free: Int = capacity

    init {
        // The table gets the smallest power of two that is at least half the capacity. For
        // example, capacity 64 gives 32 buckets, about two entries per bucket when full.
        var buckets = 1
        while (buckets + buckets < capacity) {
            buckets += buckets
        }
        table = HashTable(buckets)
    }

    /** Returns the entry for [key] and marks it most recently used, or null. */
    fun get(key: Long): DoublyLinkable? {
        val node = table[key] as DoublyLinkable? ?: return null
        queue.pushBack(node)
        return node
    }

    fun get(key: Int): DoublyLinkable? = get(key.toLong())

    /** Adds [value] under [key], evicting the least recently used entry when full. */
    fun put(key: Long, value: DoublyLinkable?) {
        if (value == null) {
            return
        }
        // When full, the oldest entry at the front is taken out of both the queue and its hash
        // bucket before the new one goes in.
        if (free == 0) {
            val oldest = queue.popFront()
            if (oldest != null) {
                oldest.unlink()
            }
        } else {
            free--
        }
        table.put(key, value)
        queue.pushBack(value)
    }

    fun put(key: Int, value: DoublyLinkable?) = put(key.toLong(), value)

    /** Removes every entry and resets the free count. */
    fun clear() {
        while (true) {
            // Each node leaves both the queue and the table. table.clear then also resets the
            // table's walk cursor.
            val node = queue.popFront() ?: break
            node.unlink()
        }
        table.clear()
        free = capacity
    }
}
