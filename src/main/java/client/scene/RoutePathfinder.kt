package client.scene

import client.net.OutboundPacket
import client.player.LocalPlayer

import kotlin.jvm.JvmStatic

/**
 * Breadth-first route search over the local player's collision map, and the walk packet that
 * sends the route's turning points.
 *
 * Tiles are scene tiles: x is the first scene axis (pathY), z the second (pathX).
 */
object RoutePathfinder {

    /** Walk types: to a tile, to a loc, to an entity. */
    const val WALK_TILE = 0
    const val WALK_LOC = 1
    const val WALK_ENTITY = 2

    // Step deltas by direction code 1..8: W, E, S, N, SW, SE, NW, NE.
    private val STEP_X = intArrayOf(0, -1, 1, 0, 0, -1, 1, -1, 1)
    private val STEP_Z = intArrayOf(0, 0, 0, -1, 1, -1, -1, 1, 1)

    /**
     * Any nonzero via entry marks a visited tile. 99 is no direction code, so it marks the start.
     */
    private const val SOURCE = 99

    /**
     * Searches a route from (srcX, srcZ) to the target and, when one is found, writes the walk
     * packet. The target is a tile (type 0), a loc of [locShape]/[locAngle]/[accessFlags]
     * (type 1), or an entity of sizeX by sizeZ tiles (type 2). With [tryNearest] an unreachable
     * target is approached as close as possible. Returns whether a walk was found.
     */
    @JvmStatic
    fun findPathAndSendWalk(
        tryNearest: Boolean,
        locAngle: Int,
        srcZ: Int,
        locShape: Int,
        sizeX: Int,
        destX: Int,
        srcX: Int,
        accessFlags: Int,
        destZ: Int,
        sizeZ: Int,
        type: Int
    ): Boolean {
        val maps = SceneCollisionMaps.sceneCollisionMaps ?: return false
        val level = LocalPlayer.currentLevel
        if (level !in maps.indices) {
            return false
        }
        val map = maps[level] ?: return false
        if (srcX !in 0 until 104 || srcZ !in 0 until 104) {
            return false
        }
        // The buffers are allocated on first use and reused by every later search.
        if (RouteWaypoints.routeVia == null) {
            RouteWaypoints.routeVia = Array(104) { IntArray(104) }
            RouteWaypoints.routeCost = Array(104) { IntArray(104) }
            RouteWaypoints.queueX = IntArray(4096)
            RouteWaypoints.queueZ = IntArray(4096)
            RouteWaypoints.waypointX = IntArray(25)
            RouteWaypoints.waypointZ = IntArray(25)
        }
        val via = RouteWaypoints.routeVia!!
        val cost = RouteWaypoints.routeCost!!
        val queueX = RouteWaypoints.queueX!!
        val queueZ = RouteWaypoints.queueZ!!
        for (x in 0 until 104) {
            for (z in 0 until 104) {
                via[x][z] = 0
                // 99999999 marks a tile not yet reached.
                cost[x][z] = 99999999
            }
        }
        val flags = map.flags
        val w = minOf(104, map.width)
        val l = minOf(104, map.length)

        var read = 0
        var write = 0
        via[srcX][srcZ] = SOURCE
        cost[srcX][srcZ] = 0
        queueX[write] = srcX
        queueZ[write] = srcZ
        write = (write + 1) and 4095

        var endX = -1
        var endZ = -1
        while (read != write) {
            val x = queueX[read]
            val z = queueZ[read]
            read = (read + 1) and 4095
            // The search tests tiles as they leave the queue. Every step, diagonal included, costs
            // 1, so the first tile to pass has the fewest steps.
            if (reached(flags, x, z, type, destX, destZ, sizeX, sizeZ, locShape, locAngle, accessFlags)) {
                endX = x
                endZ = z
                break
            }
            val nextCost = cost[x][z] + 1
            for (dir in 1..8) {
                val nx = x + STEP_X[dir]
                val nz = z + STEP_Z[dir]
                if (nx < 0 || nz < 0 || nx >= w || nz >= l || via[nx][nz] != 0) {
                    continue
                }
                if (!canStep(flags, x, z, dir, w, l)) {
                    continue
                }
                via[nx][nz] = dir
                cost[nx][nz] = nextCost
                queueX[write] = nx
                queueZ[write] = nz
                write = (write + 1) and 4095
            }
        }

        if (endX == -1) {
            if (!tryNearest) {
                return false
            }
            // Closest visited tile to the target rectangle within 10 tiles, fewest steps on ties.
            var best = Int.MAX_VALUE
            // Only tiles reached in under 100 steps qualify.
            var bestCost = Int.MAX_VALUE
            val maxX = destX + maxOf(1, sizeX) - 1
            val maxZ = destZ + maxOf(1, sizeZ) - 1
            for (x in destX - 10..maxX + 10) {
                for (z in destZ - 10..maxZ + 10) {
                    if (x < 0 || z < 0 || x >= w || z >= l || via[x][z] == 0 || cost[x][z] >= 100) {
                        continue
                    }
                    // Example: dest (10,10) of size 2x2 gives maxX 11. Tile (14,9) gets dx 3, dz
                    // 1, d 10.
                    val dx = if (x < destX) destX - x else if (x > maxX) x - maxX else 0
                    val dz = if (z < destZ) destZ - z else if (z > maxZ) z - maxZ else 0
                    val d = dx * dx + dz * dz
                    if (d < best || (d == best && cost[x][z] < bestCost)) {
                        best = d
                        bestCost = cost[x][z]
                        endX = x
                        endZ = z
                    }
                }
            }
            if (endX == -1) {
                return false
            }
        }

        // This returns true, but no packet is written.
        if (endX == srcX && endZ == srcZ) {
            // Already there: nothing to walk.
            return true
        }

        // Walk back from the end, keeping the tiles where the direction changes.
        val turnsX = ArrayList<Int>()
        // The start holds 99 in via and is never read, because the loop stops on reaching it.
        // lastDir starts at the end's direction, so the end is added once.
        val turnsZ = ArrayList<Int>()
        var x = endX
        var z = endZ
        turnsX.add(x)
        turnsZ.add(z)
        var lastDir = via[x][z]
        while (x != srcX || z != srcZ) {
            val dir = via[x][z]
            if (dir != lastDir) {
                turnsX.add(x)
                turnsZ.add(z)
                lastDir = dir
            }
            x -= STEP_X[dir]
            z -= STEP_Z[dir]
        }

        // Reverse into start-to-end order and keep the first 25.
        val count = minOf(25, turnsX.size)
        // When there are more than 25 turning points, the 25 nearest the start are kept and the
        // end may be cut off.
        val wayX = RouteWaypoints.waypointX!!
        val wayZ = RouteWaypoints.waypointZ!!
        for (i in 0 until count) {
            wayX[i] = turnsX[turnsX.size - 1 - i]
            wayZ[i] = turnsZ[turnsZ.size - 1 - i]
        }
        sendWalk(type, wayX, wayZ, count)
        return true
    }

    /**
     * Walk packet: opcode (184 tile, 24 loc, 110 entity), u8 length of the rest, u16 world first-axis
     * coordinate and u16 world second-axis coordinate of the first waypoint, u8 run flag (0), then for
     * every further waypoint an i8 first-axis and an i8 second-axis offset from the first waypoint.
     */
    private fun sendWalk(type: Int, wayX: IntArray, wayZ: IntArray, count: Int) {
        val packet = OutboundPacket.outPacket ?: return
        val opcode = when (type) {
            WALK_LOC -> 24
            WALK_ENTITY -> 110
            else -> 184
        }
        packet.writeByte(opcode)
        val sizePos = packet.cursor
        packet.writeByte(0)
        // Scene x is the pathY axis, so it gets WorldBaseCoord.baseY.
        val firstX = wayX[0] + WorldBaseCoord.baseY
        val firstZ = wayZ[0] + SceneBaseZ.baseZ
        packet.writeShort(firstX)
        packet.writeShort(firstZ)
        // The run flag is always 0.
        packet.writeByte(0)
        for (i in 1 until count) {
            // Both tiles lie in 0..103, so an offset is -103..103 and fits a signed byte.
            packet.writeByte(wayX[i] - wayX[0])
            packet.writeByte(wayZ[i] - wayZ[0])
        }
        // The length is patched in afterwards. Example: 3 waypoints give 2+2+1+2*2 = 9.
        packet.buffer!![sizePos] = (packet.cursor - sizePos - 1).toByte()
    }

    private fun canStep(flags: Array<IntArray>, x: Int, z: Int, dir: Int, w: Int, l: Int): Boolean {
        // BLOCK_WALK holds no wall bits. Walls are tested per direction, on the tile being
        // entered.
        val block = CollisionMap.BLOCK_WALK
        val nx = x + STEP_X[dir]
        val nz = z + STEP_Z[dir]
        if (nx < 0 || nz < 0 || nx >= w || nz >= l) {
            return false
        }
        val dest = flags[nx][nz]
        return when (dir) {
            // Going west is stopped by an east wall on the destination, because a wall sets bits
            // on both tiles it separates.
            1 -> dest and (block or CollisionMap.WALL_EAST) == 0
            2 -> dest and (block or CollisionMap.WALL_WEST) == 0
            3 -> dest and (block or CollisionMap.WALL_NORTH) == 0
            4 -> dest and (block or CollisionMap.WALL_SOUTH) == 0
            // A diagonal step also needs both side tiles passable. nx >= 0 already guarantees x -
            // 1 >= 0.
            5 -> dest and (block or CollisionMap.WALL_EAST or CollisionMap.WALL_NORTH or CollisionMap.WALL_NORTHEAST) == 0 &&
                flags[x - 1][z] and (block or CollisionMap.WALL_EAST) == 0 &&
                flags[x][z - 1] and (block or CollisionMap.WALL_NORTH) == 0
            6 -> dest and (block or CollisionMap.WALL_WEST or CollisionMap.WALL_NORTH or CollisionMap.WALL_NORTHWEST) == 0 &&
                flags[x + 1][z] and (block or CollisionMap.WALL_WEST) == 0 &&
                flags[x][z - 1] and (block or CollisionMap.WALL_NORTH) == 0
            7 -> dest and (block or CollisionMap.WALL_EAST or CollisionMap.WALL_SOUTH or CollisionMap.WALL_SOUTHEAST) == 0 &&
                flags[x - 1][z] and (block or CollisionMap.WALL_EAST) == 0 &&
                flags[x][z + 1] and (block or CollisionMap.WALL_SOUTH) == 0
            else -> dest and (block or CollisionMap.WALL_WEST or CollisionMap.WALL_SOUTH or CollisionMap.WALL_SOUTHWEST) == 0 &&
                flags[x + 1][z] and (block or CollisionMap.WALL_WEST) == 0 &&
                flags[x][z + 1] and (block or CollisionMap.WALL_SOUTH) == 0
        }
    }

    private fun reached(
        flags: Array<IntArray>,
        x: Int,
        z: Int,
        type: Int,
        destX: Int,
        destZ: Int,
        sizeX: Int,
        sizeZ: Int,
        locShape: Int,
        locAngle: Int,
        accessFlags: Int
    ): Boolean {
        if (type == WALK_TILE) {
            // A tile walk succeeds only on the exact tile.
            return x == destX && z == destZ
        }
        val f = flags[x][z]
        // Shapes 0..8 are walls and wall decoration. Other loc shapes and entities use the
        // rectangle test below.
        if (type == WALK_LOC && locShape in 0..8) {
            // Walls and wall decoration: the loc's own tile, or a side neighbour with no wall between.
            if (x == destX && z == destZ) {
                return true
            }
            return (x == destX - 1 && z == destZ && f and CollisionMap.WALL_EAST == 0) ||
                (x == destX + 1 && z == destZ && f and CollisionMap.WALL_WEST == 0) ||
                (z == destZ - 1 && x == destX && f and CollisionMap.WALL_NORTH == 0) ||
                (z == destZ + 1 && x == destX && f and CollisionMap.WALL_SOUTH == 0)
        }
        var sx = maxOf(1, sizeX)
        var sz = maxOf(1, sizeZ)
        // Sides a loc may not be approached from: bit 0 north, 1 east, 2 south, 3 west, turned by the angle.
        var blocked = 0
        if (type == WALK_LOC) {
            if ((locAngle and 0x1) == 1) {
                val t = sx
                sx = sz
                sz = t
            }
            val turns = locAngle and 0x3
            // This rotates the 4-bit mask left by the angle. Example: accessFlags 0b0001 at angle
            // 1 gives 0b0010. With 0 turns, shr 4 adds nothing.
            blocked = ((accessFlags and 0xf) shl turns or ((accessFlags and 0xf) shr (4 - turns))) and 0xf
        }
        val maxX = destX + sx - 1
        val maxZ = destZ + sz - 1
        if (x in destX..maxX && z in destZ..maxZ) {
            return true
        }
        // Approaching from the west is refused by bit 3, from the east by bit 1, from the south by
        // bit 2 and from the north by bit 0.
        if (x == destX - 1 && z in destZ..maxZ && f and CollisionMap.WALL_EAST == 0 && blocked and 0x8 == 0) {
            return true
        }
        if (x == maxX + 1 && z in destZ..maxZ && f and CollisionMap.WALL_WEST == 0 && blocked and 0x2 == 0) {
            return true
        }
        if (z == destZ - 1 && x in destX..maxX && f and CollisionMap.WALL_NORTH == 0 && blocked and 0x4 == 0) {
            return true
        }
        return z == maxZ + 1 && x in destX..maxX && f and CollisionMap.WALL_SOUTH == 0 && blocked and 0x1 == 0
    }
}
