package client.npc

import client.anim.SeqType
import client.cache.Js5Fixture
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.input.MouseInput
import client.player.LocalPlayer
import client.player.PlayerArray
import client.player.PlayerDesignDefaults
import client.player.PlayerEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Adds an npc, moves and animates it over several movement cycles, then removes it.
 */
class NpcUpdateTest {

    /** 36 UPDATE_NPCS: (bit count, value) pairs, MSB first, then the byte-aligned update blocks. */
    private fun update(vararg bits: Int, blocks: ByteArray = ByteArray(0)): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var cur = 0
        var used = 0
        // Each value contributes its low bits[i] bits, highest bit first.
        for (i in bits.indices step 2) for (b in bits[i] - 1 downTo 0) {
            cur = (cur shl 1) or ((bits[i + 1] shr b) and 1)
            if (++used == 8) { out.write(cur); cur = 0; used = 0 }
        }
        // The last partial byte is zero-padded on the right, so the update blocks start on a byte
        // boundary.
        if (used > 0) out.write(cur shl (8 - used))
        val body = out.toByteArray() + blocks
        // The body goes after a u16 length.
        return Js5Fixture.bytes { writeByte(36); writeShort(body.size); write(body) }
    }

    @Test
    fun anNpcIsAddedWalksATileAnimatesThroughItsSequenceAndIsRemoved() {
        try {
            Js5Fixture.withGameStream(mapOf(2 to mapOf(
                12 to Pair(Js5Fixture.container(Js5Fixture.bytes { writeByte(1); writeShort(2); writeShort(3); writeInt(0); writeShort(3); writeInt(1); writeByte(0) }), listOf("seq0")),
                9 to Pair(Js5Fixture.container(Js5Fixture.bytes { writeByte(15); writeShort(5); writeByte(17); writeShort(-1); writeShort(0); writeShort(-1); writeByte(0) }), listOf("npc0")),
            ))) { server ->
                // Seq 0 (config group 12): two frames of 3 cycles; npc 0 (group 9): turn-in-place sequence 5 (15) and walk sequences -1, 0, -1 (17).
                val configs = Js5NetSystem.createJs5Provider(2, false, false, true)
                // One provider serves both seq and npc config groups.
                PlayerDesignDefaults.js5Config = configs // as GameAssetLoader.handOut
                Js5MasterProvider.js5NpcConfig = configs
                MouseInput.npcTypeCache!!.clear()
                SeqType.seqTypeCache!!.clear()
                // The local player stands at (10, 10) in slot 2047. The new npc's offsets are
                // relative to it.
                LocalPlayer.localPlayer = PlayerEntity().also { it.setPosition(10, true, 10); PlayerArray.players!![2047] = it }

                // A new npc in slot 1: facing 0, dx 2, no block, type 0, discard path, dz 3.
                Js5Fixture.receive(server, update(8, 0, 15, 1, 3, 0, 5, 2, 1, 0, 14, 0, 1, 1, 5, 3))
                val npc = NpcRepository.npcEntities!![1]!!
                // 10 + 2 = 12 and 10 + 3 = 13.
                assertEquals(12, npc.pathY[0])
                assertEquals(13, npc.pathX[0])

                // Kept and changed: a walk (type 1) in direction 4 (z + 1) with a block: animation seq 0, delay 0.
                Js5Fixture.receive(server, update(8, 1, 1, 1, 2, 1, 3, 4, 1, 1, 15, 32767,
                    blocks = byteArrayOf(0x10, 0x80.toByte(), 0, 0x80.toByte())))
                // Direction 4 adds 1: 13 + 1 = 14.
                assertEquals(14, npc.pathX[0])
                assertEquals(0, npc.seqId)
                val start = npc.fineX
                NpcRepository.processNpcMovement()
                // After one cycle the npc has moved but is still short of tile 14's centre, 1856.
                assertTrue(npc.fineX in start + 1 until 14 * 128 + 64, "fineX ${npc.fineX}")
                repeat(3) { NpcRepository.processNpcMovement() }
                // Frame 0 lasts 3 cycles, so after 4 cycles the sequence is on frame 1.
                assertEquals(1, npc.seqFrame)
                repeat(40) { NpcRepository.processNpcMovement() }
                assertEquals(14 * 128 + 64, npc.fineX)
                // By 44 cycles the npc has reached the tile centre and its two-frame sequence has
                // ended.
                assertEquals(-1, npc.seqId)

                // Kept and changed, no move, with a face-tile block just off the npc: it turns clockwise
                // from 1024 and plays its turn-in-place sequence 5 (opcode 15), not the walk sequence 0 (17).
                val faceY = 26 + 2 * client.scene.WorldBaseCoord.baseY
                // Both values include the bases, so the tile stays just off the npc whatever the
                // base is.
                val faceX = 29 + 2 * client.scene.SceneBaseZ.baseZ
                Js5Fixture.receive(server, update(8, 1, 1, 1, 2, 0, 15, 32767,
                    blocks = byteArrayOf(0x02, faceY.toByte(), (faceY shr 8).toByte(), (faceX + 128).toByte(), (faceX shr 8).toByte())))
                NpcRepository.processNpcMovement()
                // One cycle turns it 32 units: 1024 + 32 = 1056.
                assertEquals(1056, npc.currentRotation)
                assertEquals(5, npc.movementSeqId)

                // A later cycle: kept, changed, removed (type 3).
                client.boot.Client.gameCycle++
                Js5Fixture.receive(server, update(8, 1, 1, 1, 2, 3))
                // Removal frees the slot and drops the count back to 0.
                assertNull(NpcRepository.npcEntities!![1])
                assertEquals(0, NpcRepository.npcCount)
            }
        } finally {
            NpcRepository.npcEntities!!.fill(null)
            NpcRepository.npcCount = 0
            PlayerArray.players!![2047] = null
            LocalPlayer.localPlayer = null
            PlayerDesignDefaults.js5Config = null
            Js5MasterProvider.js5NpcConfig = null
        }
    }
}
