package client.entity

import client.anim.SeqType
import client.boot.Client
import client.camera.CameraTarget
import client.cs.CS2Interpreter
import client.menu.MenuBuilder
import client.npc.NpcEntity
import client.npc.NpcRepository
import client.player.PlayerArray
import client.proj.SpotAnimTypeCache
import client.scene.SceneMapping
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * NPC movement decoding and the per-tick step shared by NPCs and players.
 *
 * Direction codes (3 bits on the wire) are the same as `SceneTileHeights.DIRECTION_ANGLES`:
 * code c is the tile step (dPathX, dPathY) 0 (-1,+1), 1 (0,+1), 2 (+1,+1), 3 (-1,0), 4 (+1,0),
 * 5 (-1,-1), 6 (0,-1), 7 (+1,-1), facing 1792, 1536, 1280, 0, 1024, 256, 512, 768.
 */
object EntityMovement {

    /** Tile step on the `pathX` axis per direction code. */
    @JvmField
    val DIRECTION_DELTA_X: IntArray = intArrayOf(-1, 0, 1, -1, 1, -1, 0, 1)

    /** Tile step on the `pathY` axis per direction code. */
    @JvmField
    val DIRECTION_DELTA_Y: IntArray = intArrayOf(1, 1, 1, 0, 0, -1, -1, -1)

    /** Facing angle per direction code. */
    @JvmField
    val DIRECTION_ANGLES: IntArray = intArrayOf(1792, 1536, 1280, 0, 1024, 256, 512, 768)

    @JvmStatic
    fun destroy() {
    }

    /**
     * Reads the movement of the NPCs tracked so far and leaves the buffer in bit mode.
     *
     * Layout: 8 bits count of tracked NPCs kept in order (the rest are dropped); per NPC 1 bit
     * "changed"; when set, 2 bits kind: 0 = update block only, 1 = walk (3 bits direction,
     * 1 bit update block), 2 = run (3 bits direction, 3 bits direction, 1 bit update block),
     * 3 = remove.
     */
    @JvmStatic
    fun decodeNpcMovement() {
        val buf = CS2Interpreter.inPacket!!
        buf.startBitAccess()
        val count = buf.readBits(8)
        val oldCount = NpcRepository.npcCount
        // More NPCs than are tracked cannot be matched to slots, so this fails the packet.
        if (count > oldCount) {
            throw RuntimeException("gnpov1")
        }
        val slots = NpcEntity.npcSlotIndices!!
        // NPCs past the sent count are queued for removal.
        for (i in count until oldCount) {
            SceneMapping.removedNpcSlots!![NpcRepository.removedNpcCount++] = slots[i]
        }
        // slots is compacted in place: the write index never passes the read index i, so no unread
        // slot is overwritten.
        NpcRepository.npcCount = 0
        for (i in 0 until count) {
            val slot = slots[i]
            val npc = NpcRepository.npcEntities!![slot]!!
            if (buf.readBits(1) == 0) {
                slots[NpcRepository.npcCount++] = slot
                // Every NPC kept this tick is stamped; removed ones are not.
                npc.lastUpdateCycle = Client.gameCycle
                continue
            }
            when (buf.readBits(2)) {
                0 -> {
                    slots[NpcRepository.npcCount++] = slot
                    npc.lastUpdateCycle = Client.gameCycle
                    // Queued slots have their update blocks read later from the same buffer.
                    PlayerArray.pendingUpdateSlots!![MenuBuilder.pendingUpdateSlotCount++] = slot
                }
                1 -> {
                    slots[NpcRepository.npcCount++] = slot
                    npc.lastUpdateCycle = Client.gameCycle
                    npc.step(false, buf.readBits(3))
                    if (buf.readBits(1) == 1) {
                        PlayerArray.pendingUpdateSlots!![MenuBuilder.pendingUpdateSlotCount++] = slot
                    }
                }
                2 -> {
                    slots[NpcRepository.npcCount++] = slot
                    npc.lastUpdateCycle = Client.gameCycle
                    npc.step(true, buf.readBits(3))
                    npc.step(true, buf.readBits(3))
                    if (buf.readBits(1) == 1) {
                        PlayerArray.pendingUpdateSlots!![MenuBuilder.pendingUpdateSlotCount++] = slot
                    }
                }
                else -> SceneMapping.removedNpcSlots!![NpcRepository.removedNpcCount++] = slot
            }
        }
    }

    /** One client cycle of walking, turning and animation for [entity] of the given tile size. */
    @JvmStatic
    fun updateEntityMovement(size: Int, entity: PathingEntity) {
        stepPath(size, entity)
        CameraTarget.updateFaceDirection(entity)
        advanceMovementSeq(entity)
        advanceSpotAnim(entity)
        advancePrimarySeq(entity)
    }

    private fun stepPath(size: Int, entity: PathingEntity) {
        // Reset each cycle to the ready sequence; only walking below replaces it.
        entity.movementSeqId = entity.readySeqId
        if (entity.pathLength == 0) {
            entity.movementSeqCatchup = 0
            return
        }

        // A sequence that holds movement only lets the steps queued before it started finish.
        if (entity.seqId != -1 && entity.seqDelay == 0) {
            val seq = SeqType.getSeqType(entity.seqId)
            // With moveStyle 1 and no steps queued before the sequence, the entity holds still and
            // owes a catch-up step for later.
            if (seq.moveStyle == 1 && entity.pathTravelledLength <= 0) {
                entity.movementSeqCatchup++
                return
            }
        }

        val last = entity.pathLength - 1
        // The tile centre in fine units: 128 per tile plus half the size, e.g. pathX 10 gives 1344
        // for size 1 and 1408 for size 2.
        val targetX = entity.pathX[last] * 128 + size * 64
        val targetY = entity.pathY[last] * 128 + size * 64
        val dx = targetX - entity.fineX
        val dy = targetY - entity.fineY

        // Steps that are more than two tiles away are taken at once.
        if (dx < -256 || dx > 256 || dy < -256 || dy > 256) {
            entity.fineX = targetX
            entity.fineY = targetY
            finishStep(entity)
            return
        }
        if (dx == 0 && dy == 0) {
            finishStep(entity)
            return
        }

        // dx and dy are not both 0 here, so directionOf always finds a matching code.
        val angle = DIRECTION_ANGLES[directionOf(Integer.signum(dx), Integer.signum(dy))]
        entity.targetRotation = angle

        // Turn needed in 0..2047, e.g. facing 0 and target 512 gives 512, which picks
        // walkRightSeqId.
        val delta = (angle - entity.currentRotation) and 2047
        var seqId = when {
            delta <= 256 || delta >= 1792 -> entity.walkSeqId
            delta < 768 -> entity.walkRightSeqId
            delta > 1280 -> entity.walkLeftSeqId
            else -> entity.walkBackSeqId
        }
        // A missing turn sequence falls back to walking forward.
        if (seqId == -1) {
            seqId = entity.walkSeqId
        }
        entity.movementSeqId = seqId

        // 4 fine units a cycle walks a tile in 32 cycles; a longer queue walks faster to catch up.
        var speed = 4
        // Example: 4 queued steps give 8 fine units a cycle (16 cycles a tile), 16 when running.
        if (entity.pathLength > 2) {
            speed = 6
        }
        if (entity.pathLength > 3) {
            speed = 8
        }
        if (entity.movementSeqCatchup > 0 && entity.pathLength > 1) {
            speed = 8
            entity.movementSeqCatchup--
        }
        if (entity.pathRunning[last]) {
            speed *= 2
        }

        // clampStep returns the exact remainder once it is within speed, so the equality test
        // below can finish the step.
        entity.fineX += clampStep(dx, speed)
        entity.fineY += clampStep(dy, speed)
        if (entity.fineX == targetX && entity.fineY == targetY) {
            finishStep(entity)
        }
    }

    private fun finishStep(entity: PathingEntity) {
        // The path is consumed from its end: index pathLength - 1 is the current target.
        entity.pathLength--
        if (entity.pathTravelledLength > 0) {
            entity.pathTravelledLength--
        }
    }

    private fun clampStep(d: Int, speed: Int): Int = if (d > speed) speed else if (d < -speed) -speed else d

    /** The direction code for a unit step (sx on the pathX axis, sy on the pathY axis). */
    private fun directionOf(sx: Int, sy: Int): Int {
        for (i in 0 until 8) {
            if (DIRECTION_DELTA_X[i] == sx && DIRECTION_DELTA_Y[i] == sy) {
                return i
            }
        }
        // Reached only for (0, 0).
        return 1
    }

    private fun advanceMovementSeq(entity: PathingEntity) {
        if (entity.movementSeqId == -1) {
            entity.movementSeqFrame = 0
            entity.movementSeqFrameTick = 0
            return
        }
        val seq = SeqType.getSeqType(entity.movementSeqId)
        if (seq.frameCount == 0) {
            entity.movementSeqFrame = 0
            return
        }
        // A frame left over from a different sequence restarts at 0.
        if (entity.movementSeqFrame >= seq.frameCount) {
            entity.movementSeqFrame = 0
            entity.movementSeqFrameTick = 0
        }
        entity.movementSeqFrameTick++
        if (entity.movementSeqFrameTick > seq.frameLengths!![entity.movementSeqFrame]) {
            entity.movementSeqFrameTick = 1
            entity.movementSeqFrame++
            if (entity.movementSeqFrame >= seq.frameCount) {
                entity.movementSeqFrame = if (seq.loopOffset in 0 until seq.frameCount) seq.loopOffset else 0
            }
        }
    }

    private fun advanceSpotAnim(entity: PathingEntity) {
        // The spot anim waits until spotAnimCycleEnd before it plays.
        if (entity.spotAnimId == -1 || Client.gameCycle < entity.spotAnimCycleEnd) {
            return
        }
        // A negative frame means not started yet.
        if (entity.spotAnimFrame < 0) {
            entity.spotAnimFrame = 0
            entity.spotAnimFrameTick = 0
        }
        val seqId = SpotAnimTypeCache.getSpotAnimType(entity.spotAnimId).animationId
        if (seqId == -1) {
            entity.spotAnimId = -1
            return
        }
        val seq = SeqType.getSeqType(seqId)
        if (entity.spotAnimFrame >= seq.frameCount) {
            entity.spotAnimId = -1
            return
        }
        entity.spotAnimFrameTick++
        if (entity.spotAnimFrameTick > seq.frameLengths!![entity.spotAnimFrame]) {
            entity.spotAnimFrameTick = 1
            entity.spotAnimFrame++
            if (entity.spotAnimFrame >= seq.frameCount) {
                entity.spotAnimId = -1
            }
        }
    }

    private fun advancePrimarySeq(entity: PathingEntity) {
        // The sequence only advances once its delay has reached 0.
        if (entity.seqId != -1 && entity.seqDelay == 0) {
            val seq = SeqType.getSeqType(entity.seqId)
            if (seq.frameCount == 0 || entity.seqFrame >= seq.frameCount) {
                entity.seqId = -1
            } else {
                entity.seqFrameTick++
                if (entity.seqFrameTick > seq.frameLengths!![entity.seqFrame]) {
                    entity.seqFrameTick = 1
                    entity.seqFrame++
                    if (entity.seqFrame >= seq.frameCount) {
                        // One pass done: replay from the loop offset until maxLoops passes.
                        entity.seqLoopCount++
                        if (seq.loopOffset < 0 || seq.loopOffset >= seq.frameCount || entity.seqLoopCount >= seq.maxLoops) {
                            entity.seqId = -1
                            entity.seqFrame = 0
                            entity.seqFrameTick = 0
                        } else {
                            entity.seqFrame = seq.loopOffset
                        }
                    }
                }
            }
        }
        // Counted down after the check, so a delay of 2 holds the sequence for 2 cycles and it
        // advances on the third.
        if (entity.seqDelay > 0) {
            entity.seqDelay--
        }
    }
}
