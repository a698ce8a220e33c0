package client.util

/** Queue over the second links of [DoublyLinkable] nodes, around a sentinel. */
class DoublyLinkList {

    /**
     * The sentinel marks both ends. When it is linked to itself the queue is empty, so the inserts
     * never meet a null neighbour.
     */
    private val sentinel = DoublyLinkable()

    init {
        sentinel.nextDoubly = sentinel
        sentinel.prevDoubly = sentinel
    }

    /** Inserts [node] at the front, moving it there if it is already queued. */
    fun pushFront(node: DoublyLinkable) {
        // A non-null prevDoubly means the node is already in some queue. It is taken out first so
        // its old neighbours stay linked to each other.
        if (node.prevDoubly != null) {
            node.unlinkDoubly()
        }
        node.prevDoubly = sentinel
        node.nextDoubly = sentinel.nextDoubly
        node.prevDoubly!!.nextDoubly = node
        node.nextDoubly!!.prevDoubly = node
    }

    /** Appends [node] at the back, moving it there if it is already queued. */
    fun pushBack(node: DoublyLinkable) {
        if (node.prevDoubly != null) {
            node.unlinkDoubly()
        }
        node.prevDoubly = sentinel.prevDoubly
        node.nextDoubly = sentinel
        node.prevDoubly!!.nextDoubly = node
        node.nextDoubly!!.prevDoubly = node
    }

    /** The first node without removing it, or null when empty. */
    fun peekFront(): DoublyLinkable? {
        val node = sentinel.nextDoubly
        return if (node === sentinel) null else node
    }

    /** Removes and returns the first node, or null when empty. */
    fun popFront(): DoublyLinkable? {
        val node = sentinel.nextDoubly
        if (node === sentinel || node == null) {
            return null
        }
        node.unlinkDoubly()
        return node
    }

    /** Unlinks every node from this queue. */
    fun clear() {
        // popFront clears only the queue links, so the nodes stay in any hash bucket that holds
        // them.
        while (popFront() != null) {
            // keep popping
        }
    }
}
