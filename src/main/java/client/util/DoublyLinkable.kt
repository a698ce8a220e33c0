package client.util

import kotlin.jvm.JvmField

/**
 * A [Linkable] with a second, independent pair of links, used by [DoublyLinkList] and the
 * recency queue of [LruCache]. A node can therefore sit in a hash bucket and a queue at once.
 */
open class DoublyLinkable : Linkable() {

    @JvmField var nextDoubly: DoublyLinkable? = null

    @JvmField var prevDoubly: DoublyLinkable? = null

    /** Removes this node from its queue only; any hash-table membership is kept. */
    fun unlinkDoubly() {
        // A null prevDoubly means the node is not queued, so nothing is changed.
        val prev = prevDoubly ?: return
        prev.nextDoubly = nextDoubly
        nextDoubly!!.prevDoubly = prev
        // Both links are cleared so the push methods see the node as free.
        nextDoubly = null
        prevDoubly = null
    }
}
