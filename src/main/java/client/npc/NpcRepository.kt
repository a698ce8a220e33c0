/*
 * Keeps the client's NPC state in one 32768-slot entity array and rebuilds it from each NPC update
 * packet. processNpcUpdate resets its counters, lets EntityMovement decode movement, adds or
 * refreshes NPCs through readNewNpcs, reads update masks, then clears listed slots that were not
 * refreshed this game cycle. npcCount and NpcEntity.npcSlotIndices list the slots in use;
 * processNpcMovement steps through that list every frame. NPC types come from getNpcType, which
 * fills MouseInput.npcTypeCache on demand. destroy releases the arrays and caches, so nothing here
 * may run after it.
 */
package client.npc

import client.boot.Client
import client.cache.Js5MasterProvider
import client.chat.OverheadText
import client.cs.CS2Interpreter
import client.entity.EntityMovement
import client.friends.FriendIgnoreStrings
import client.input.MouseInput
import client.map.MinimapRenderer
import client.menu.MenuBuilder
import client.net.IncomingPacket
import client.net.Packet
import client.player.LocalPlayer
import client.player.PlayerArray
import client.scene.SceneMapping
import client.scene.SceneTileHeights
import client.util.LruCache
import client.varp.VarPlayerType
import kotlin.jvm.JvmField

object NpcRepository {

    /**
     * Handles the NPC update packet: decodes movement, reads new NPCs and update masks,
     * removes NPCs that were not updated this cycle, then checks the packet was fully consumed.
     */
    fun processNpcUpdate() {
        MenuBuilder.pendingUpdateSlotCount = 0
        removedNpcCount = 0
        EntityMovement.decodeNpcMovement()
        readNewNpcs()
        NpcEntity.readNpcUpdateMasks()

        var i = 0
        // A listed slot is kept if readNewNpcs stamped it with the current gameCycle, so an NPC
        // removed and re-added in the same packet survives.
        while (i < removedNpcCount) {
            val slot = SceneMapping.removedNpcSlots!![i]
            val npc = npcEntities!![slot]!!
            if (npc.lastUpdateCycle != Client.gameCycle) {
                npc.type = null
                npcEntities!![slot] = null
            }
            i++
        }

        // Once bits and masks are read, the byte cursor must sit exactly at the packet end; any
        // other position means the reads got out of step.
        val sz = CS2Interpreter.inPacket!!.cursor
        if (sz != IncomingPacket.packetSize) {
            throw RuntimeException("gnp1 pos:" + sz + " psize:" + IncomingPacket.packetSize)
        }

        var j = 0
        // Every slot listed for this cycle must still hold an entity after the removal pass.
        while (j < npcCount) {
            if (npcEntities!![NpcEntity.npcSlotIndices!![j]] == null) {
                throw RuntimeException("gnp2 pos:" + j + " size:" + npcCount)
            }
            j++
        }
    }

    /**
     * Updates movement for every tracked NPC.
     */
    fun processNpcMovement() {
        var i = 0
        while (i < npcCount) {
            val s = NpcEntity.npcSlotIndices!![i]
            val npc = npcEntities!![s]
            // Listed slots can be empty, so they are skipped; a present NPC must have a type
            // because its size is passed to the movement update.
            if (npc != null) {
                EntityMovement.updateEntityMovement(npc.type!!.size, npc)
            }
            i++
        }
    }

    /**
     * Reads NPCs from the stream. If an NPC has not already been stored in the list, it is created there.
     */
    fun readNewNpcs() {
        val buf = CS2Interpreter.inPacket!!
        // Bit fields are read until fewer than 27 bits remain or the all-ones 15-bit slot value
        // 32767 ends the list.
        while (buf.availableBits(IncomingPacket.packetSize) >= 27) {
            val slot = buf.readBits(15)
            if (slot == 32767) {
                break
            }

            var added = false
            if (npcEntities!![slot] == null) {
                added = true
                npcEntities!![slot] = NpcEntity()
            }

            val npc = npcEntities!![slot]!!
            NpcEntity.npcSlotIndices!![npcCount++] = slot
            npc.lastUpdateCycle = Client.gameCycle
            val rot = SceneTileHeights.DIRECTION_ANGLES!![buf.readBits(3)]
            // Only a newly created entity takes the sent facing; an existing NPC keeps its current
            // rotation.
            if (added) {
                npc.currentRotation = rot
                npc.targetRotation = npc.currentRotation
            }

            var locY = buf.readBits(5)
            val flagLoc = buf.readBits(1)

            // The 5-bit offset is two's complement, giving -16..15; a raw 17 becomes -15.
            if (locY > 15) {
                locY -= 32
            }
            if (flagLoc == 1) {
                // Flagged slots are queued, using the count that processNpcUpdate reset at the
                // start.
                PlayerArray.pendingUpdateSlots!![MenuBuilder.pendingUpdateSlotCount++] = slot
            }

            val typeId = buf.readBits(14)
            val teleport = buf.readBits(1)

            var locX = buf.readBits(5)
            npc.type = getNpcType(typeId)

            val npcType = npc.type!!
            npc.turnSpeed = npcType.turnSpeed
            npc.walkLeftSeqId = npcType.walkLeftAnimation
            npc.size = npcType.size
            npc.walkRightSeqId = npcType.walkRightAnimation
            npc.turnCwSeqId = npcType.turnCwAnimation

            // An NPC that cannot turn is always facing rotation 0.
            if (npc.turnSpeed == 0) {
                npc.currentRotation = 0
            }

            npc.turnCcwSeqId = npcType.turnCcwAnimation
            npc.walkBackSeqId = npcType.walkBackAnimation
            npc.walkSeqId = npcType.walkAnimation
            npc.readySeqId = npcType.standAnimation

            if (locX > 15) {
                locX -= 32
            }

            // Offsets are relative to the local player's first path tile, so an offset of -3 puts
            // the NPC three tiles below that tile.
            npc.setPosition(locX + LocalPlayer.localPlayer!!.pathX!![0], teleport == 1, locY + LocalPlayer.localPlayer!!.pathY!![0])
        }

        // Switches the buffer back to byte reads so the update masks can follow.
        buf.finishBitAccess()
    }

    fun destroy() {
        npcEntities = null
        MenuBuilder.activeMenuTargetName = null
        OverheadText.chatSenderNames = null
        VarPlayerType.serverVarps = null
        FriendIgnoreStrings.friendDisplayNames = null
        MinimapRenderer.minimapFrameSprites = null
        npcModelCache = null
    }

    /**
     * Tests bit 28 only: 0x10000005 gives true and 0x5 gives false.
     */
    fun isNpc(value: Int): Boolean {
        return (value and 0x1.shl(28)) != 0
    }

    /**
     * Returns the NPC type for the given id, decoding and caching it if it is not cached yet.
     */
    fun getNpcType(id: Int): NpcType {
        val npcType: NpcType? = MouseInput.npcTypeCache!!.get(id) as NpcType?
        if (npcType != null) {
            return npcType
        }
        // A missing file still gives a default type that carries the id, has postDecode run and is
        // cached, so the lookup is not repeated.
        val data = Js5MasterProvider.js5NpcConfig!!.getFile(9, id)
        val newNpcType = NpcType()
        newNpcType.id = id
        if (data != null) {
            newNpcType.decode(Packet(data))
        }
        newNpcType.postDecode()
        MouseInput.npcTypeCache!!.put(id, newNpcType)
        return newNpcType
    }

    var npcCount: Int = 0
    var removedNpcCount: Int = 0
    /**
     * Indexed by the 15-bit slot id; 32767 is never filled because it marks the end of the list.
     */
    var npcEntities: Array<NpcEntity?>? = arrayOfNulls(32768)
    var npcTypeCache: LruCache? = LruCache(20)
    @JvmField
    var hintArrowNpcIndex: Int = 0
    @JvmField
    var npcActionEnabled: BooleanArray? = BooleanArray(8)
    var npcModelCache: LruCache? = LruCache(50)
}
