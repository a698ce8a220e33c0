package client.scene

import kotlin.jvm.JvmField

/**
 * Per-level movement flags of the 104x104 scene, indexed `[x][z]` with x the first scene axis
 * (the entity pathY/fineY axis) and z the second (pathX/fineX).
 *
 * Directions used by the flag names: west is x - 1, east x + 1, south z - 1, north z + 1. A wall
 * on a tile edge sets a bit on both tiles it separates, so a step is checked on the tiles it
 * enters only.
 */
class CollisionMap(
    @JvmField val width: Int = 104,
    @JvmField val length: Int = 104
) {

    @JvmField
    val flags: Array<IntArray> = Array(width) { IntArray(length) }

    /**
     * A new map starts fully blocked until terrain is decoded.
     */
    init {
        reset()
    }

    /**
     * Marks the whole grid as unloaded: border tiles fully blocked, interior tiles blocked until
     * terrain data for them is decoded (which clears [NO_MAP]).
     */
    fun reset() {
        for (x in 0 until width) {
            for (z in 0 until length) {
                if (x == 0 || z == 0 || x == width - 1 || z == length - 1) {
                    // 0xffffff sets bits 0..23 (every wall, loc, projectile, decor and floor bit)
                    // but not NO_MAP (bit 24). The LOC and FLOOR bits alone block entry.
                    flags[x][z] = 0xffffff
                } else {
                    flags[x][z] = NO_MAP
                }
            }
        }
    }

    private fun set(x: Int, z: Int, bits: Int) {
        // Writes outside the grid are dropped, so a wall on the outer edge marks only the tile
        // inside.
        if (x in 0 until width && z in 0 until length) {
            flags[x][z] = flags[x][z] or bits
        }
    }

    private fun clear(x: Int, z: Int, bits: Int) {
        if (x in 0 until width && z in 0 until length) {
            flags[x][z] = flags[x][z] and bits.inv()
        }
    }

    private fun apply(x: Int, z: Int, bits: Int, add: Boolean) {
        if (add) set(x, z, bits) else clear(x, z, bits)
    }

    /** Walls: shape 0 straight, 1 and 3 corner pieces, 2 an L of two straight walls. */
    fun addWall(x: Int, z: Int, shape: Int, rotation: Int, blocksProjectile: Boolean) {
        changeWall(x, z, shape, rotation, blocksProjectile, true)
    }

    fun removeWall(x: Int, z: Int, shape: Int, rotation: Int, blocksProjectile: Boolean) {
        changeWall(x, z, shape, rotation, blocksProjectile, false)
    }

    private fun changeWall(x: Int, z: Int, shape: Int, rotation: Int, blocksProjectile: Boolean, add: Boolean) {
        // Only the low two bits count; for example, rotation 5 acts as 1.
        val rot = rotation and 0x3
        // Shapes 1 and 3 are handled below. Any other shape changes no bits.
        val edges = when (shape) {
            0 -> intArrayOf(rot)
            // Example: rot 3 gives edges 3 and 0, a south and a west wall.
            2 -> intArrayOf(rot, (rot + 1) and 0x3)
            else -> IntArray(0)
        }
        // Straight edges: 0 west, 1 north, 2 east, 3 south.
        for (edge in edges) {
            val (own, other, dx, dz) = when (edge) {
                0 -> intArrayOf(WALL_WEST, WALL_EAST, -1, 0)
                1 -> intArrayOf(WALL_NORTH, WALL_SOUTH, 0, 1)
                2 -> intArrayOf(WALL_EAST, WALL_WEST, 1, 0)
                else -> intArrayOf(WALL_SOUTH, WALL_NORTH, 0, -1)
            }
            apply(x, z, own, add)
            apply(x + dx, z + dz, other, add)
            if (blocksProjectile) {
                // Example: WALL_WEST 0x80 shl 9 is 0x10000, its projectile-blocking copy.
                apply(x, z, own shl 9, add)
                apply(x + dx, z + dz, other shl 9, add)
            }
        }
        if (shape == 1 || shape == 3) {
            // Corners: 0 north-west, 1 north-east, 2 south-east, 3 south-west.
            val (own, other, dx, dz) = when (rot) {
                0 -> intArrayOf(WALL_NORTHWEST, WALL_SOUTHEAST, -1, 1)
                1 -> intArrayOf(WALL_NORTHEAST, WALL_SOUTHWEST, 1, 1)
                2 -> intArrayOf(WALL_SOUTHEAST, WALL_NORTHWEST, 1, -1)
                else -> intArrayOf(WALL_SOUTHWEST, WALL_NORTHEAST, -1, -1)
            }
            apply(x, z, own, add)
            apply(x + dx, z + dz, other, add)
            if (blocksProjectile) {
                apply(x, z, own shl 9, add)
                apply(x + dx, z + dz, other shl 9, add)
            }
        }
    }

    /** A solid loc covering sizeX by sizeZ tiles from (x, z); odd angles swap the sizes. */
    fun addLoc(x: Int, z: Int, sizeX: Int, sizeZ: Int, angle: Int, blocksProjectile: Boolean) {
        changeLoc(x, z, sizeX, sizeZ, angle, blocksProjectile, true)
    }

    fun removeLoc(x: Int, z: Int, sizeX: Int, sizeZ: Int, angle: Int, blocksProjectile: Boolean) {
        changeLoc(x, z, sizeX, sizeZ, angle, blocksProjectile, false)
    }

    private fun changeLoc(x: Int, z: Int, sizeX: Int, sizeZ: Int, angle: Int, blocksProjectile: Boolean, add: Boolean) {
        var sx = sizeX
        var sz = sizeZ
        // Example: a 2x3 loc at angle 1 covers 3x2 tiles.
        if ((angle and 0x1) == 1) {
            sx = sizeZ
            sz = sizeX
        }
        var bits = LOC
        if (blocksProjectile) {
            bits = bits or LOC_PROJECTILE
        }
        // A size of 0 covers no tiles.
        for (tx in x until x + sx) {
            for (tz in z until z + sz) {
                apply(tx, tz, bits, add)
            }
        }
    }

    /** Terrain tile that cannot be walked on (tile flag 1). */
    fun setBlocked(x: Int, z: Int) {
        set(x, z, FLOOR)
    }

    fun removeBlocked(x: Int, z: Int) {
        clear(x, z, FLOOR)
    }

    /** Ground decoration that blocks walking (loc shape 22 with the block-walk flag). */
    fun addGroundDecor(x: Int, z: Int) {
        set(x, z, GROUND_DECOR)
    }

    fun removeGroundDecor(x: Int, z: Int) {
        clear(x, z, GROUND_DECOR)
    }

    companion object {
        const val WALL_NORTHWEST = 0x1
        const val WALL_NORTH = 0x2
        const val WALL_NORTHEAST = 0x4
        const val WALL_EAST = 0x8
        const val WALL_SOUTHEAST = 0x10
        const val WALL_SOUTH = 0x20
        const val WALL_SOUTHWEST = 0x40
        const val WALL_WEST = 0x80
        /**
         * LOC shl 9 is 0x20000, which is LOC_PROJECTILE, so it follows the same shift rule as the
         * walls.
         */
        const val LOC = 0x100
        /** The wall bits shifted left by 9 are the projectile-blocking copies. */
        const val LOC_PROJECTILE = 0x20000
        const val GROUND_DECOR = 0x40000
        const val FLOOR = 0x200000
        /** Set on every interior tile at reset and cleared where terrain is decoded. */
        const val NO_MAP = 0x1000000
        /** A tile with any of these bits cannot be entered. */
        const val BLOCK_WALK = LOC or GROUND_DECOR or FLOOR or NO_MAP

        /** Entry n is `(1 shl (n + 1)) - 1`, the mask of n + 1 low bits. */
        @JvmField
        var POWER_OF_TWO_MASKS: IntArray? = makeMasks()

        private fun makeMasks(): IntArray {
            val masks = IntArray(32)
            for (n in 0 until 31) {
                // Example: n = 3 gives (1 shl 4) - 1 = 15.
                masks[n] = (1 shl (n + 1)) - 1
            }
            // 1 shl 32 on an Int shifts by 0 and gives 1, not 0, so the all-ones mask is set
            // directly.
            masks[31] = -1
            return masks
        }
    }
}
