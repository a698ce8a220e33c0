/*
 * Follows one other player through the update packets. Packet 33 places the local player. Player 5
 * is then added with a name, combat level and appearance, takes one step, is found by name for a
 * player option, and is finally removed. Collision maps are decoded from zeroed terrain first. The
 * world base is set to (3200, 3300), so absolute coordinates come out as local tiles. The player
 * array, local index, local player and bases are all static and shared, so the finally block
 * resets them.
 */
package client.player

import client.cache.Js5Fixture
import client.friends.ClanMemberRankScratch
import client.friends.FriendIgnoreStrings
import client.i18n.JagString
import client.net.OutboundPacket
import client.scene.CollisionMap
import client.scene.SceneBaseZ
import client.scene.SceneCollisionMaps
import client.scene.WorldBaseCoord
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PlayerUpdateTest {

    /** 2 UPDATE_PLAYERS with one entry: u16 index, u8 flags, then the blocks. */
    private fun update(index: Int, flags: Int, blocks: java.io.DataOutputStream.() -> Unit) =
        Js5Fixture.bytes {
            // The body is built first so that its size can be written as the u16 length after
            // opcode 2.
            val body = Js5Fixture.bytes { writeShort(index); writeByte(flags); blocks() }
            writeByte(2); writeShort(body.size); write(body)
        }

    @Test
    fun thePlayerUpdatePlacesNamesStepsAndRemovesAPlayerWhosePlayerOptionFindsHimByName() {
        // Four fresh collision maps are installed as the scene's maps and filled from a zeroed
        // terrain buffer.
        val maps = Array<CollisionMap?>(4) { CollisionMap() }
        SceneCollisionMaps.sceneCollisionMaps = maps
        FriendIgnoreStrings.decodeMapChunkTerrain(ByteArray(4 * 64 * 64), 0, 0, 0, maps, 0)
        // 3210 - 3200 = 10 and 3310 - 3300 = 10, which puts the local player on local tile (10,
        // 10).
        WorldBaseCoord.baseY = 3200
        SceneBaseZ.baseZ = 3300
        // Index 1 is the local player's, apart from the 5 the update adds.
        LocalPlayer.localPlayerIndex = 1
        try {
            Js5Fixture.withGameStream(emptyMap()) { server ->
                // 33 INIT_LOCAL_PLAYER at local tile (10, 10), then player 5 placed at (14, 12) with name and appearance.
                Js5Fixture.receive(server, Js5Fixture.bytes {
                    val body = Js5Fixture.bytes { writeShort(3210); writeShort(3310); writeByte(0); write("me".toByteArray()); writeByte(0); writeByte(3) }
                    writeByte(33); writeShort(body.size); write(body)
                }, update(5, 0x02 or 0x08) {
                    // 3214 - 3200 = 14 and 3312 - 3300 = 12 give local tile (14, 12), checked
                    // below as fineY and fineX at tile centres.
                    writeShort(3214); writeShort(3312); writeByte(0)
                    write("bob".toByteArray()); writeByte(0); writeByte(0); writeByte(7)
                    // Every worn slot but slot 4 carries 65535; slot 4 carries 2, which is read
                    // back as wornObjs[4].
                    for (slot in 0 until 12) writeShort(if (slot == 4) 2 else 65535)
                    for (c in 0 until 5) writeByte(c)
                })
                val bob = PlayerArray.players!![5]!!
                // The name was sent as "bob" and is read back with its first letter capitalised.
                assertEquals("Bob", bob.name.toString())
                assertEquals(7, bob.combatLevel)
                assertEquals(2, bob.wornObjs[4])
                assertArrayEquals(intArrayOf(0, 1, 2, 3, 4), bob.colours)
                assertEquals(14 * 128 + 64, bob.fineY)
                assertEquals(12 * 128 + 64, bob.fineX)
                // Bob is the only other player listed, at position 0.
                assertEquals(1, PlayerArray.localPlayerCount)
                assertEquals(5, PlayerArray.localPlayerIndices!![0])

                // A step east (direction 4: z + 1).
                Js5Fixture.receive(server, update(5, 0x04) { writeByte(4) })
                // Direction 4 moves the x path value from 12 to 13, and y stays at 14.
                assertEquals(14, bob.pathY[0])
                assertEquals(13, bob.pathX[0])

                // The player option "1" by name walks to him (110) and sends 35 with his index (u16 LE).
                val out = OutboundPacket.outPacket!!
                out.cursor = 0
                // The lookup uses "BOB", so the name must match regardless of case for the packets
                // below to be sent.
                ClanMemberRankScratch.playerActionByName(1, JagString.literal("BOB"))
                assertEquals(110, out.buffer!![0].toInt() and 0xff) // walk to an entity
                // The last three bytes are opcode 35 and index 5 as a little-endian u16.
                assertArrayEquals(byteArrayOf(35, 5, 0), out.buffer!!.copyOfRange(out.cursor - 3, out.cursor))

                // Flag 0x01 alone removes the player, empties the slot and drops the count to 0.
                Js5Fixture.receive(server, update(5, 0x01) {})
                assertNull(PlayerArray.players!![5])
                assertEquals(0, PlayerArray.localPlayerCount)
            }
        } finally {
            // The arrays and indices are static and shared, so they are cleared for later tests.
            PlayerArray.players!!.fill(null)
            LocalPlayer.localPlayer = null
            LocalPlayer.localPlayerIndex = -1
            WorldBaseCoord.baseY = 0
            SceneBaseZ.baseZ = 0
        }
    }
}
