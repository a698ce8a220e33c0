package client.util

import kotlin.jvm.JvmField

/**
 * Intrusive node of a [LinkList] or a [HashTable] bucket. A node sits in at most one such
 * structure at a time; [unlink] takes it out of whichever one holds it.
 */
open class Linkable {

    /** Lookup key, set by [HashTable.put] / [LruCache.put]; other owners use it freely. */
    @JvmField var key: Long = 0L

    @JvmField var nextNode: Linkable? = null

    /**
     * A null prevNode is the unlinked state tested by unlink, isLinked and the add and put
     * methods.
     */
    @JvmField var prevNode: Linkable? = null

    /** True while this node is linked into a list or a hash bucket. */
    val isLinked: Boolean
        get() = prevNode != null

    /** Removes this node from its list or bucket; does nothing when it is not linked. */
    fun unlink() {
        val prev = prevNode ?: return
        prev.nextNode = nextNode
        nextNode!!.prevNode = prev
        // Both links are cleared so the node counts as free for the next add or put.
        nextNode = null
        prevNode = null
    }
}
