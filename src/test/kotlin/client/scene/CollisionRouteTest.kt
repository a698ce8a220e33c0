/*
 * Tests the wall and loc bits that CollisionMap sets and clears, and the routes RoutePathfinder
 * sends as walk packets over those bits. The walk helper turns the packet left in
 * OutboundPacket.outPacket back into every tile stepped. The second test first sets the scene
 * maps, level and base coordinates that the routing and the helper read.
 */
package client.scene

import client.friends.FriendIgnoreStrings
import client.net.OutboundPacket
import client.net.Packet
import client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CollisionRouteTest {

    @Test
    fun wallsAndLocsSetTheirBitsOnBothSidesAndRemovingThemClearsThem() {
        val map = CollisionMap()
        // Each column is cloned so the snapshot keeps the starting flags, which need not be zero.
        val before = map.flags.map { it.clone() }
        // An L wall (shape 2) at rotation 1: north and east edges, blocking projectiles.
        map.addWall(10, 10, 2, 1, true)
        assertEquals(CollisionMap.WALL_NORTH or CollisionMap.WALL_EAST, map.flags[10][10] and 0xff)
        // Each wall edge is mirrored onto the tile across it: the north edge onto z + 1 and the
        // east edge onto x + 1.
        assertEquals(CollisionMap.WALL_SOUTH, map.flags[10][11] and 0xff)
        assertEquals(CollisionMap.WALL_WEST, map.flags[11][10] and 0xff)
        assertEquals((CollisionMap.WALL_NORTH or CollisionMap.WALL_EAST) shl 9, map.flags[10][10] and (0xff shl 9))
        // A corner (shape 1, rotation 2): south-east here, north-west on the diagonal neighbour.
        map.addWall(20, 20, 1, 2, false)
        assertEquals(CollisionMap.WALL_SOUTHEAST, map.flags[20][20] and 0xff)
        assertEquals(CollisionMap.WALL_NORTHWEST, map.flags[21][19] and 0xff)
        // A 3x1 loc at angle 1 covers 1x3 tiles.
        map.addLoc(30, 30, 3, 1, 1, true)
        // Angle 1 swaps the 3x1 size, so the loc covers z = 30..32 at x = 30 only.
        for (z in 30..32) assertEquals(CollisionMap.LOC or CollisionMap.LOC_PROJECTILE, map.flags[30][z] and 0x20100)
        assertEquals(0, map.flags[31][30] and CollisionMap.LOC)

        map.removeWall(10, 10, 2, 1, true)
        map.removeWall(20, 20, 1, 2, false)
        map.removeLoc(30, 30, 3, 1, 1, true)
        // Each remove must clear exactly what its add set, neighbours included, for all 104
        // columns to match the snapshot.
        for (x in 0 until 104) assertTrue(before[x].contentEquals(map.flags[x]), "column $x")
    }

    /** Tiles walked from (15, 20), rebuilt from the walk packet's turning points. */
    private fun walk(tryNearest: Boolean, destX: Int, destZ: Int): List<Pair<Int, Int>>? {
        val out = OutboundPacket.outPacket!!
        out.cursor = 0
        if (!RoutePathfinder.findPathAndSendWalk(tryNearest, 0, 20, 0, 0, destX, 15, 0, destZ, 0, 0)) return null
        val p = Packet(out.buffer!!.copyOf(out.cursor))
        // The packet holds opcode 184 and a length byte counting what follows. Then come the first
        // turn as two u16 world coordinates, one more byte, and a signed byte pair for each
        // further turn, relative to the first.
        assertEquals(184, p.readUnsignedByte())
        val end = p.readUnsignedByte() + p.cursor
        val firstX = p.readUnsignedShort() - 3200
        val firstZ = p.readUnsignedShort() - 3300
        p.readUnsignedByte()
        val turns = mutableListOf(firstX to firstZ)
        while (p.cursor < end) turns.add(firstX + p.readByte() to firstZ + p.readByte())
        val tiles = mutableListOf(15 to 20)
        for ((tx, tz) in turns) {
            // Each step moves one tile toward the turn on both axes at once, so from (15, 20) a
            // turn at (18, 22) adds (16, 21), (17, 22) and (18, 22).
            while (tiles.last() != tx to tz) {
                val (x, z) = tiles.last()
                tiles.add(x + Integer.signum(tx - x) to z + Integer.signum(tz - z))
            }
        }
        return tiles
    }

    @Test
    fun theRouteGoesAroundAWallStraightOnceItIsRemovedAndToTheNearestTileWhenBoxedIn() {
        val maps = Array<CollisionMap?>(4) { CollisionMap() }
        SceneCollisionMaps.sceneCollisionMaps = maps
        LocalPlayer.currentLevel = 0
        WorldBaseCoord.baseY = 3200
        SceneBaseZ.baseZ = 3300
        // Flat terrain (every tile just its end opcode) clears the no-map bit on 1..63 x 1..63.
        FriendIgnoreStrings.decodeMapChunkTerrain(ByteArray(4 * 64 * 64), 0, 0, 0, maps, 0)
        val map = maps[0]!!
        for (z in 10..30) map.addWall(20, z, 0, 0, false) // west edges of x = 20

        val around = walk(false, 25, 20)!!
        assertEquals(25 to 20, around.last())
        for (i in 1 until around.size) {
            val (x0, z0) = around[i - 1]
            val (x1, z1) = around[i]
            // This fails on any step between x = 19 and x = 20 whose z range overlaps the wall's
            // 10..30.
            assertFalse(minOf(x0, x1) == 19 && maxOf(x0, x1) == 20 && maxOf(z0, z1) >= 10 && minOf(z0, z1) <= 30, "crossed the wall at $x0,$z0 -> $x1,$z1")
        }
        // The straight line from 15 to 25 is 11 tiles, so a detour must be longer.
        assertTrue(around.size > 11)

        for (z in 10..30) map.removeWall(20, z, 0, 0, false)
        assertEquals((15..25).map { it to 20 }, walk(false, 25, 20))

        // Boxed in by a loc: no route, unless the nearest reachable tile will do.
        map.addLoc(24, 19, 3, 3, 0, false)
        // The 3x3 loc covers 24..26 x 19..21, and clearing its centre leaves the destination open
        // but walled in.
        map.removeLoc(25, 20, 1, 1, 0, false)
        assertEquals(null, walk(false, 25, 20))
        // With tryNearest the route stops at (23, 20), next to the box's west side.
        assertEquals(23 to 20, walk(true, 25, 20)!!.last())
        WorldBaseCoord.baseY = 0
        SceneBaseZ.baseZ = 0
    }
}
