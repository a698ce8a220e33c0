package client.loc

import client.audio.PositionedSound
import client.scene.CollisionMap
import client.scene.SceneCollisionMaps
import client.scene.SceneTileHeights3D
import client.scene.TileRenderState
import client.world3d.World3D
import client.world3d.World3DHost
import kotlin.jvm.JvmStatic

/**
 * Places locs into the scene graph and the collision maps. Scene tiles are (x, z) with x the
 * first scene index; loc uids are `x + (z shl 7) + (locId shl 14) + 0x40000000` and the
 * arrangement is `shape or (angle shl 6)`.
 */
object LocSceneRenderer {

    /** Tile step of a wall decoration toward its wall per angle: 0 west, 1 north, 2 east, 3 south. */
    private val DECOR_DX = intArrayOf(-1, 0, 1, 0)
    private val DECOR_DZ = intArrayOf(0, 1, 0, -1)

    /**
     * The second-axis coordinate inside an 8x8 chunk of a loc at chunk-local (x, y) after the chunk
     * is turned by [rotation] quarter turns; sizes swap for odd [orientation].
     */
    @JvmStatic
    fun transformLocCoord(orientation: Int, y: Int, rotation: Int, sizeY: Int, sizeX: Int, x: Int): Int {
        var h = sizeY
        var w = sizeX
        // Odd orientations swap the footprint, so a 2x1 loc counts as 1x2.
        if ((orientation and 1) == 1) {
            h = sizeX
            w = sizeY
        }
        return when (rotation and 3) {
            0 -> y
            // Example: a loc 2 wide at x 1 turned once gives 8 - 2 - 1 = 5.
            1 -> 8 - w - x
            2 -> 8 - h - y
            else -> x
        }
    }

    /**
     * Adds loc [locId] of [shape] at tile ([x], [z]) on [level] to [world], with its
     * collision in [collisionMap] when given, and registers its ambient sound.
     */
    @JvmStatic
    fun addLocToScene(world: World3D, z: Int, shape: Int, locId: Int, angle: Int, collisionMap: CollisionMap?, level: Int, x: Int) {
        // Levels outside 0..3 and tiles outside the 104x104 scene are ignored.
        if (level < 0 || level >= 4 || x < 0 || z < 0 || x >= 104 || z >= 104) {
            return
        }
        val type = LocType.getLocType(locId)
        var sizeX = type.sizeX
        var sizeZ = type.sizeY
        // Odd angles swap the footprint for the scene and the height sample.
        if ((angle and 1) == 1) {
            sizeX = type.sizeY
            sizeZ = type.sizeX
        }
        val height = groundHeight(level, x, z, sizeX, sizeZ)
        // x and z are below 128, so 7 bits each suffice; loc 1234 at (5, 9) gives 20219013 +
        // 0x40000000.
        val uid = x + (z shl 7) + (locId shl 14) + 0x40000000
        // Shape in the low 5 bits, angle in bits 6..7; removal reads them back with "and 31" and
        // "shr 6 and 3".
        val arrangement = (shape and 31) or ((angle and 3) shl 6)

        if (type.loopSoundId != -1 || type.randomSoundIds != null || type.multiLocIds != null) {
            PositionedSound.addLocAmbientSound(angle, type, level, x, z)
        }

        when (shape) {
            22 -> {
                world.addGroundDecor(level, x, z, height, type.getModel(22, angle), uid, arrangement)
                if (type.blockWalk && collisionMap != null) {
                    collisionMap.addGroundDecor(x, z)
                }
            }
            in 0..3 -> {
                // 1 shl angle gives a one-bit flag per angle: 1, 2, 4 or 8.
                world.addWall(level, x, z, height, type.getModel(shape, angle), null, 1 shl angle, 0, uid, arrangement)
                if (type.blockWalk && collisionMap != null) {
                    collisionMap.addWall(x, z, shape, angle, type.blockRange)
                }
            }
            in 4..8 -> {
                var offset = 0
                if (shape == 5 || shape == 8) {
                    // Only shapes 5 and 8 are moved toward the wall; other decorations sit on the
                    // tile.
                    offset = type.decorOffset
                }
                // angle * 512 gives 0, 512, 1024 or 1536, and offset 16 at angle 1 shifts z by
                // +16.
                world.addDecor(
                    level, x, z, height, type.getModel(shape, angle), null, 1 shl angle, angle * 512,
                    DECOR_DX[angle and 3] * offset, DECOR_DZ[angle and 3] * offset, uid, arrangement,
                )
            }
            else -> {
                world.addLocation(level, x, z, height, sizeX, sizeZ, type.getModel(shape, angle), angle * 512, uid, arrangement)
                if (type.blockWalk && collisionMap != null) {
                    // Collision gets the unswapped sizes plus the angle, unlike the scene, which
                    // got the swapped ones.
                    collisionMap.addLoc(x, z, type.sizeX, type.sizeY, angle, type.blockRange)
                }
            }
        }
    }

    /**
     * Removes what [layer] (0 wall, 1 wall decoration, 2 location, 3 ground decoration) holds on
     * tile ([tileX], [tileZ]) with its collision, then adds loc [locId] when it is not negative.
     */
    @JvmStatic
    fun addOrReplaceLoc(shape: Int, layer: Int, tileX: Int, locId: Int, angle: Int, level: Int, tileZ: Int) {
        val world = World3DHost.world3D ?: return
        var collisionLevel = level
        val renderFlags = TileRenderState.tileRenderFlags
        // Flag 0x2 on level 1 at this tile puts its collision one level lower; on level 0 that
        // gives -1.
        if (renderFlags != null && tileX in 0 until 104 && tileZ in 0 until 104 && (renderFlags[1][tileX][tileZ].toInt() and 0x2) == 2) {
            collisionLevel = level - 1
        }
        // No collision map when the collision level is -1.
        val collisionMap = if (collisionLevel >= 0) SceneCollisionMaps.sceneCollisionMaps?.get(collisionLevel) else null

        when (layer) {
            0 -> {
                val wall = world.getWall(level, tileX, tileZ)
                if (wall != null) {
                    // The loc id is read from bit 14 up of the uid, as addLocToScene built it.
                    val old = LocType.getLocType(wall.uid shr 14 and 0x7fff)
                    if (old.blockWalk && collisionMap != null) {
                        // Shape and angle come back from the arrangement stored in the flags.
                        collisionMap.removeWall(tileX, tileZ, wall.flags and 31, wall.flags shr 6 and 3, old.blockRange)
                    }
                    world.removeWall(level, tileX, tileZ)
                }
            }
            // Wall decorations add no collision, so only the scene entry is removed.
            1 -> world.removeDecor(level, tileX, tileZ)
            2 -> {
                val loc = world.getLocation(level, tileX, tileZ)
                if (loc != null) {
                    val old = LocType.getLocType(loc.uid shr 14 and 0x7fff)
                    if (old.blockWalk && collisionMap != null) {
                        // Collision is removed from the loc's minimum tile, which for a multi-tile
                        // loc may differ from tileX, tileZ.
                        collisionMap.removeLoc(loc.tileMinX, loc.tileMinZ, old.sizeX, old.sizeY, loc.flags shr 6 and 3, old.blockRange)
                    }
                    world.removeLocation(level, tileX, tileZ)
                }
            }
            3 -> {
                val uid = world.getGroundDecorUid(level, tileX, tileZ)
                // 0 means none; loc uids always have bit 30 set, so they are never 0.
                if (uid != 0) {
                    val old = LocType.getLocType(uid shr 14 and 0x7fff)
                    if (old.blockWalk && collisionMap != null) {
                        collisionMap.removeGroundDecor(tileX, tileZ)
                    }
                    world.removeGroundDecor(level, tileX, tileZ)
                }
            }
        }

        // A negative locId only removes.
        if (locId >= 0) {
            addLocToScene(world, tileZ, shape, locId, angle, collisionMap, level, tileX)
        }
    }

    /** The mean corner height under a loc covering sizeX by sizeZ tiles from (x, z). */
    private fun groundHeight(level: Int, x: Int, z: Int, sizeX: Int, sizeZ: Int): Int {
        val heights = SceneTileHeights3D.tileHeights ?: return 0
        val plane = heights[level]
        // Clamped to 104, so heights needs at least 105 entries per axis for a loc at the scene
        // edge.
        val x1 = minOf(x + sizeX, 104)
        val z1 = minOf(z + sizeZ, 104)
        // The four outer corners are summed, and shr 2 divides by 4.
        return (plane[x][z] + plane[x1][z] + plane[x][z1] + plane[x1][z1]) shr 2
    }
}
