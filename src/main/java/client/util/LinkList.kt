package client.util

/**
 * Circular list of [Linkable] nodes around a sentinel. Iteration is cursor based: [head] returns
 * the first node and remembers the one after it, [next] returns the remembered node and advances,
 * so the current node may be unlinked during a walk.
 */
class LinkList {

    /**
     * The sentinel is linked to itself while the list is empty. head and next test against it to
     * find the end.
     */
    private val sentinel = Linkable()

    /**
     * Holds the node that the next call to next returns, or null when no walk is active.
     */
    private var cursor: Linkable? = null

    init {
        sentinel.nextNode = sentinel
        sentinel.prevNode = sentinel
    }

    /** Appends [node] at the end, unlinking it first if it is linked anywhere. */
    fun addTail(node: Linkable) {
        // A non-null prevNode means the node is linked elsewhere. Unlinking it first keeps that
        // list intact.
        if (node.prevNode != null) {
            node.unlink()
        }
        node.prevNode = sentinel.prevNode
        node.nextNode = sentinel
        node.prevNode!!.nextNode = node
        node.nextNode!!.prevNode = node
    }

    /** Inserts [node] at the front, unlinking it first if it is linked anywhere. */
    fun addHead(node: Linkable) {
        if (node.prevNode != null) {
            node.unlink()
        }
        node.prevNode = sentinel
        node.nextNode = sentinel.nextNode
        node.prevNode!!.nextNode = node
        node.nextNode!!.prevNode = node
    }

    /** Returns the first node, or null when empty, and starts a walk. */
    fun head(): Linkable? {
        val node = sentinel.nextNode
        if (node === sentinel) {
            cursor = null
            return null
        }
        // The successor is remembered now, so unlinking the returned node does not break the walk.
        cursor = node!!.nextNode
        return node
    }

    /** Returns the node after the previous [head]/[next] result, or null at the end. */
    fun next(): Linkable? {
        val node = cursor
        // A remembered node that was unlinked meanwhile ends the walk.
        if (node == null || node === sentinel || node.prevNode == null) {
            cursor = null
            return null
        }
        cursor = node.nextNode
        return node
    }

    /** Unlinks every node. */
    fun clear() {
        while (true) {
            val node = sentinel.nextNode
            if (node === sentinel || node == null) {
                break
            }
            node.unlink()
        }
        // Resetting the cursor stops next from returning nodes that are no longer in the list.
        cursor = null
    }
}
