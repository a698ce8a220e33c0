package client.util

/**
 * Hash table of [Linkable] nodes with [size] buckets (a power of two). Each bucket is a circular
 * list around a sentinel. [firstEntry]/[nextEntry] walk every bucket with the table's own cursor,
 * so the current entry may be unlinked during a walk.
 */
class HashTable(private val size: Int) {

    /**
     * Each sentinel starts linked to itself, which marks an empty bucket. size must be a power of
     * two, or the mask below skips buckets.
     */
    private val buckets: Array<Linkable> = Array(size) {
        Linkable().also {
            it.nextNode = it
            it.prevNode = it
        }
    }

    private var iterBucket = 0

    private var iterNode: Linkable? = null

    operator fun get(key: Long): Linkable? {
        // The bucket is the low bits of the key. With 64 buckets, key 130 lands in 130 and 63 = 2.
        // The mask also clears the sign, so negative keys stay in range.
        val sentinel = buckets[(key and (size - 1).toLong()).toInt()]
        var node = sentinel.nextNode
        while (node != null && node !== sentinel) {
            if (node.key == key) {
                return node
            }
            node = node.nextNode
        }
        return null
    }

    operator fun get(key: Int): Linkable? = get(key.toLong())

    /** Unlinks [value] from wherever it is, sets its key and adds it to the key's bucket. */
    fun put(key: Long, value: Linkable) {
        // Unlinking first means put moves a node rather than linking it twice. An existing node
        // with the same key is not replaced, and get finds the older one first.
        if (value.prevNode != null) {
            value.unlink()
        }
        val sentinel = buckets[(key and (size - 1).toLong()).toInt()]
        value.prevNode = sentinel.prevNode
        value.nextNode = sentinel
        value.prevNode!!.nextNode = value
        value.nextNode!!.prevNode = value
        value.key = key
    }

    fun put(key: Int, value: Linkable) = put(key.toLong(), value)

    /** Starts a walk over all buckets; returns the first entry or null. */
    fun firstEntry(): Linkable? {
        iterBucket = 0
        iterNode = null
        return nextEntry()
    }

    /** Returns the entry after the previous [firstEntry]/[nextEntry] result, or null at the end. */
    fun nextEntry(): Linkable? {
        var node = iterNode
        // The remembered node is returned if it is still linked and is not the previous bucket's
        // sentinel. Reaching that sentinel means the bucket is finished, so the walk goes on to
        // the next bucket.
        if (node != null && node.prevNode != null && node !== buckets[iterBucket - 1]) {
            iterNode = node.nextNode
            return node
        }
        while (iterBucket < size) {
            val sentinel = buckets[iterBucket++]
            node = sentinel.nextNode
            if (node != null && node !== sentinel) {
                iterNode = node.nextNode
                return node
            }
        }
        iterNode = null
        return null
    }

    /** Unlinks every entry. */
    fun clear() {
        for (sentinel in buckets) {
            while (true) {
                val node = sentinel.nextNode
                if (node == null || node === sentinel) {
                    break
                }
                node.unlink()
            }
        }
        // Resetting the cursor stops a later nextEntry from resuming a walk over unlinked nodes.
        iterBucket = 0
        iterNode = null
    }
}
