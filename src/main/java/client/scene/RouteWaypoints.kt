package client.scene

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Scratch buffers of the route search: per-tile step direction and cost, the queue and the waypoints. */
object RouteWaypoints {

    /** Direction bits of the step that reached each tile, 0 = not visited. */
    @JvmField
    var routeVia: Array<IntArray>? = makeGrid()

    /**
     * Path cost of each tile, paired with routeVia.
     */
    @JvmField
    var routeCost: Array<IntArray>? = makeGrid()

    /**
     * The queue holds tile coordinates, with the same index in queueX and queueZ.
     */
    @JvmField
    var queueX: IntArray? = IntArray(4096)

    @JvmField
    var queueZ: IntArray? = IntArray(4096)

    /** Turning points of the last route, from the first step to the destination. */
    @JvmField
    var waypointX: IntArray? = IntArray(25)

    @JvmField
    var waypointZ: IntArray? = IntArray(25)

    /**
     * The grids match the 104x104 tile scene, indexed [x][z].
     */
    private fun makeGrid(): Array<IntArray> {
        return Array(104) { IntArray(104) }
    }

    @JvmStatic
    fun destroy() {
        // Every buffer is null after this, so it must be reassigned before the next route search.
        routeVia = null
        routeCost = null
        queueX = null
        queueZ = null
        waypointX = null
        waypointZ = null
    }
}
