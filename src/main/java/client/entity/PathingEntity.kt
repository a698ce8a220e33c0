package client.entity

import client.i18n.JagString
import kotlin.jvm.JvmField

/**
 * An entity that walks the tile grid (NPCs and players). Fine coordinates are 128 units per
 * tile; `pathX`/`pathY` hold the queued tiles, newest at index 0, and the entity walks toward
 * index `pathLength - 1`.
 */
abstract class PathingEntity : Entity() {

    abstract val isVisible: Boolean

    @JvmField var fineX: Int = 0
    @JvmField var fineY: Int = 0

    @JvmField var pathX: IntArray = IntArray(10)
    @JvmField var pathY: IntArray = IntArray(10)

    /** Per queued step: true when the step was run rather than walked. */
    @JvmField var pathRunning: BooleanArray = BooleanArray(10)
    @JvmField var pathLength: Int = 0

    /** Queued steps that were already there when the current sequence started. */
    @JvmField var pathTravelledLength: Int = 0
    @JvmField var size: Int = 1

    @JvmField var currentRotation: Int = 0
    @JvmField var targetRotation: Int = 0
    @JvmField var turnSpeed: Int = 32
    @JvmField var turnProgressCycles: Int = 0

    @JvmField var seqId: Int = -1
    @JvmField var seqDelay: Int = 0
    @JvmField var seqFrame: Int = 0
    @JvmField var seqFrameTick: Int = 0
    @JvmField var seqLoopCount: Int = 0

    @JvmField var movementSeqId: Int = -1
    @JvmField var movementSeqFrame: Int = 0
    @JvmField var movementSeqFrameTick: Int = 0

    /** Ticks spent waiting to move while a sequence holds the entity in place. */
    @JvmField var movementSeqCatchup: Int = 0

    @JvmField var readySeqId: Int = -1
    @JvmField var walkSeqId: Int = -1
    @JvmField var walkBackSeqId: Int = -1
    @JvmField var turnCwSeqId: Int = -1
    @JvmField var walkLeftSeqId: Int = -1
    @JvmField var walkRightSeqId: Int = -1
    @JvmField var turnCcwSeqId: Int = -1

    @JvmField var spotAnimId: Int = -1
    @JvmField var spotAnimFrame: Int = 0
    @JvmField var spotAnimFrameTick: Int = 0
    @JvmField var spotAnimCycleEnd: Int = 0
    @JvmField var spotAnimYOffset: Int = 0

    @JvmField var healthBarCycleEnd: Int = -1000
    @JvmField var currentHealth: Int = 0
    @JvmField var maxHealth: Int = 0
    @JvmField var modelHeight: Int = 200

    @JvmField var spokenText: JagString? = null
    @JvmField var chatCyclesRemaining: Int = 100

    @JvmField var faceEntityId: Int = -1
    @JvmField var faceX: Int = 0
    @JvmField var faceY: Int = 0
    @JvmField var lastUpdateCycle: Int = 0
    @JvmField var renderSequenceBehind: Boolean = false

    /** Hit splats: damage value, splat type (raw damage byte) and the cycle the splat ends. */
    @JvmField var hitValues: IntArray = IntArray(4)
    @JvmField var hitTypes: IntArray = IntArray(4)
    @JvmField var hitCycleEnds: IntArray = IntArray(4)

    /** Records a hit splat shown for 70 cycles, reusing the first expired slot. */
    fun addHitSplat(cycle: Int, damageValue: Int, rawDamage: Int) {
        for (i in 0 until 4) {
            // A slot is free once its end cycle is not after the current cycle. If all four splats
            // are still showing, the new hit is dropped.
            if (hitCycleEnds[i] <= cycle) {
                hitValues[i] = damageValue
                hitTypes[i] = rawDamage
                hitCycleEnds[i] = cycle + 70
                return
            }
        }
    }

    /**
     * Puts the entity on a tile. A close tile is queued as a walk step; a far one, or [teleport],
     * moves the entity there at once and drops the queued path.
     */
    fun setPosition(pathXTile: Int, teleport: Boolean, pathYTile: Int) {
        if (!teleport) {
            val dx = pathXTile - pathX[0]
            val dy = pathYTile - pathY[0]
            // A move of at most 8 tiles on each axis from the newest queued tile is queued as a
            // walk step. A longer jump places the entity straight on the tile.
            if (dx >= -8 && dx <= 8 && dy >= -8 && dy <= 8) {
                pushStep(pathXTile, pathYTile, false)
                return
            }
        }
        // Placing the entity empties the queue, so index 0 becomes the only tile and the entity
        // stands on it.
        pathLength = 0
        pathTravelledLength = 0
        movementSeqCatchup = 0
        pathX[0] = pathXTile
        pathY[0] = pathYTile
        // This is the centre of the footprint. A size-1 entity on tile 3 gets 3*128+64 = 448, and
        // a size-2 entity gets 3*128+128 = 512.
        fineX = pathXTile * 128 + size * 64
        fineY = pathYTile * 128 + size * 64
    }

    /** Queues one step from the newest queued tile in [direction] (see [EntityMovement.DIRECTION_DELTA_X]). */
    fun step(running: Boolean, direction: Int) {
        // The direction indexes the delta tables, so it must lie within their bounds.
        val x = pathX[0] + EntityMovement.DIRECTION_DELTA_X[direction]
        val y = pathY[0] + EntityMovement.DIRECTION_DELTA_Y[direction]
        pushStep(x, y, running)
    }

    /**
     * Shifts every queued step up one slot and writes the new tile at index 0. pathLength stops at
     * 9, so once the queue is full the oldest step falls off. Index pathLength always stays inside
     * the 10-slot arrays.
     */
    private fun pushStep(x: Int, y: Int, running: Boolean) {
        if (pathLength < 9) {
            pathLength++
        }
        for (i in pathLength downTo 1) {
            pathX[i] = pathX[i - 1]
            pathY[i] = pathY[i - 1]
            pathRunning[i] = pathRunning[i - 1]
        }
        pathX[0] = x
        pathY[0] = y
        pathRunning[0] = running
    }
}
