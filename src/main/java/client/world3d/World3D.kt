package client.world3d

import client.entity.Entity
import client.loc.Location
import client.scene.Decor
import client.scene.Wall

import java.util.Collections
import java.util.IdentityHashMap

import kotlin.jvm.JvmField

/**
 * A plain stand-in of the 3D scene graph. It keeps, per [level][x][z] tile, the terrain colours,
 * the wall, wall decoration, ground decoration, ground object stack and the locations (static
 * locs and the dynamic entities re-added every frame) that the code adds and removes, so the
 * uid and arrangement queries answer for real. It draws nothing.
 *
 * Uids: 0 means nothing. Bits 14..28 carry the loc id. The arrangement of a loc (shape in bits
 * 0..4, angle in bits 6..7) is kept in the record's flags.
 */
class World3D(
    @JvmField val levels: Int = 4,
    @JvmField val width: Int = 104,
    @JvmField val length: Int = 104
) {

    private class GroundDecor {
        var model: Entity? = null
        var height = 0
        var uid = 0
        var arrangement = 0
    }

    private class GroundObjects {
        var top: Entity? = null
        var second: Entity? = null
        var third: Entity? = null
        var height = 0
        var key = 0
    }

    private class Tile {
        var wall: Wall? = null
        var decor: Decor? = null
        var groundDecor: GroundDecor? = null
        var objects: GroundObjects? = null
        /**
         * Holds every loc that covers this tile. A multi-tile loc is the same object in each tile
         * it covers, so removing it must visit all of them.
         */
        val locations = ArrayList<Location>(5)
    }

    /**
     * Tiles are created only when something is added to them. A null entry means nothing is there.
     */
    private val tiles: Array<Array<Array<Tile?>>> = Array(levels) { Array(width) { arrayOfNulls<Tile>(length) } }

    /**
     * Entities added through [addLocationSpanned], by entity: re-adding an entity replaces its
     * previous record, and [clearEntities] removes them all.
     */
    private val dynamicByEntity = IdentityHashMap<Entity, Location>()

    /**
     * Identity-based, so membership compares objects rather than equals. It is what separates
     * dynamic entities from static locs on the same tile.
     */
    private val dynamicLocations: MutableSet<Location> = Collections.newSetFromMap(IdentityHashMap())

    /** Terrain colours per tile as 0xRRGGBB, -1 where there is none (read by the minimap). */
    @JvmField
    val underlayRgb: Array<Array<IntArray>> = Array(levels) { Array(width) { IntArray(length) { -1 } } }

    @JvmField
    val overlayRgb: Array<Array<IntArray>> = Array(levels) { Array(width) { IntArray(length) { -1 } } }

    /** Overlay shape per tile (0 = full tile), and its rotation 0..3. */
    @JvmField
    val tileShape: Array<Array<ByteArray>> = Array(levels) { Array(width) { ByteArray(length) } }

    @JvmField
    val tileRotation: Array<Array<ByteArray>> = Array(levels) { Array(width) { ByteArray(length) } }

    private fun inside(level: Int, x: Int, z: Int): Boolean =
        level in 0 until levels && x in 0 until width && z in 0 until length

    private fun tile(level: Int, x: Int, z: Int): Tile? = if (inside(level, x, z)) tiles[level][x][z] else null

    private fun tileOrNew(level: Int, x: Int, z: Int): Tile? {
        if (!inside(level, x, z)) {
            return null
        }
        var t = tiles[level][x][z]
        if (t == null) {
            t = Tile()
            tiles[level][x][z] = t
        }
        return t
    }

    /** Drops everything, as before a new map is built. */
    fun reset() {
        // Visits every cell, 4 x 104 x 104 = 43,264 with the default size.
        for (level in 0 until levels) {
            for (x in 0 until width) {
                for (z in 0 until length) {
                    tiles[level][x][z] = null
                    underlayRgb[level][x][z] = -1
                    overlayRgb[level][x][z] = -1
                    tileShape[level][x][z] = 0
                    tileRotation[level][x][z] = 0
                }
            }
        }
        dynamicLocations.clear()
        dynamicByEntity.clear()
    }

    /** Stores the terrain colours and overlay shape of one tile. */
    fun setTile(level: Int, x: Int, z: Int, shape: Int, rotation: Int, underlay: Int, overlay: Int) {
        if (!inside(level, x, z)) {
            return
        }
        underlayRgb[level][x][z] = underlay
        overlayRgb[level][x][z] = overlay
        // toByte keeps the low 8 bits only, so values above 127 read back as negative.
        tileShape[level][x][z] = shape.toByte()
        tileRotation[level][x][z] = rotation.toByte()
    }

    /** Removes the dynamic entities added since the last call; run before re-adding them each frame. */
    fun clearEntities() {
        // Each record is removed from every tile it covers. The set is cleared only after the
        // loop, since it is not changed while being iterated.
        for (loc in dynamicLocations) {
            unlinkTiles(loc)
        }
        dynamicLocations.clear()
        dynamicByEntity.clear()
    }

    private fun unlinkTiles(loc: Location) {
        for (x in loc.tileMinX..loc.tileMaxX) {
            for (z in loc.tileMinZ..loc.tileMaxZ) {
                tile(loc.level, x, z)?.locations?.remove(loc)
            }
        }
    }

    /**
     * Adds a moving entity centred at fine (x, z), 128 units per tile, over every tile its
     * [radius] touches. It is dynamic: [clearEntities] removes it.
     */
    fun addLocationSpanned(
        level: Int,
        x: Int,
        z: Int,
        height: Int,
        radius: Int,
        entity: Entity?,
        rotation: Int,
        uid: Int,
        highPriority: Boolean
    ): Boolean {
        if (entity == null) {
            return true
        }
        // Re-adding an entity drops its previous record first, so it never appears twice. This
        // happens even when the new add is then rejected.
        val previous = dynamicByEntity.remove(entity)
        if (previous != null) {
            unlinkTiles(previous)
            dynamicLocations.remove(previous)
        }
        val loc = Location()
        loc.level = level
        loc.centerX = x
        loc.centerZ = z
        loc.centerY = height
        loc.model = entity
        loc.rotation = rotation
        loc.uid = uid
        loc.drawPriority = if (highPriority) 1 else 0
        // shr 7 divides fine units by 128 to get tiles, and the range is clamped to the map. For
        // example, x 300 with radius 64 spans fine 236..364, which is tiles 1..2.
        loc.tileMinX = maxOf(0, (x - radius) shr 7)
        loc.tileMaxX = minOf(width - 1, (x + radius) shr 7)
        loc.tileMinZ = maxOf(0, (z - radius) shr 7)
        loc.tileMaxZ = minOf(length - 1, (z + radius) shr 7)
        // An entity wholly off the map, or on a bad level, leaves an empty or outside range and is
        // rejected without being recorded.
        if (!inside(level, loc.tileMinX, loc.tileMinZ) || loc.tileMinX > loc.tileMaxX || loc.tileMinZ > loc.tileMaxZ) {
            return false
        }
        for (tx in loc.tileMinX..loc.tileMaxX) {
            for (tz in loc.tileMinZ..loc.tileMaxZ) {
                // The !! holds because the clamped range lies inside the map and the level was
                // checked above.
                tileOrNew(level, tx, tz)!!.locations.add(loc)
            }
        }
        dynamicLocations.add(loc)
        dynamicByEntity[entity] = loc
        return true
    }

    /** Adds a static loc covering sizeX by sizeZ tiles from tile (x, z). */
    fun addLocation(
        level: Int,
        x: Int,
        z: Int,
        height: Int,
        sizeX: Int,
        sizeZ: Int,
        model: Entity?,
        rotation: Int,
        uid: Int,
        arrangement: Int
    ): Boolean {
        if (!inside(level, x, z)) {
            return false
        }
        val loc = Location()
        loc.level = level
        loc.tileMinX = x
        loc.tileMinZ = z
        // A size below 1 counts as 1, and the far edge is clamped to the map. For example, x 102
        // with sizeX 3 covers tiles 102..103.
        loc.tileMaxX = minOf(width - 1, x + maxOf(1, sizeX) - 1)
        loc.tileMaxZ = minOf(length - 1, z + maxOf(1, sizeZ) - 1)
        // The centre is in fine units from the unclamped size. For example, x 10 with sizeX 2
        // gives 1280 + 128 = 1408, the middle of tiles 10..11.
        loc.centerX = x * 128 + maxOf(1, sizeX) * 64
        loc.centerZ = z * 128 + maxOf(1, sizeZ) * 64
        loc.centerY = height
        loc.model = model
        loc.rotation = rotation
        loc.uid = uid
        // The arrangement goes into flags, and getArrangement reads back its low 8 bits.
        loc.flags = arrangement
        for (tx in loc.tileMinX..loc.tileMaxX) {
            for (tz in loc.tileMinZ..loc.tileMaxZ) {
                tileOrNew(level, tx, tz)!!.locations.add(loc)
            }
        }
        return true
    }

    fun addWall(
        level: Int,
        x: Int,
        z: Int,
        height: Int,
        modelA: Entity?,
        modelB: Entity?,
        orientationA: Int,
        orientationB: Int,
        uid: Int,
        arrangement: Int
    ) {
        val t = tileOrNew(level, x, z) ?: return
        val wall = Wall()
        // The wall is placed at the tile centre: tile 3 gives 3 x 128 + 64 = 448.
        wall.x = x * 128 + 64
        wall.z = z * 128 + 64
        wall.y = height
        wall.modelA = modelA
        wall.modelB = modelB
        wall.orientationA = orientationA
        wall.orientationB = orientationB
        wall.uid = uid
        wall.flags = arrangement
        // A new wall replaces any wall already on the tile. addDecor, addGroundDecor and
        // addGroundObject replace in the same way.
        t.wall = wall
    }

    fun addDecor(
        level: Int,
        x: Int,
        z: Int,
        height: Int,
        modelA: Entity?,
        modelB: Entity?,
        orientation: Int,
        rotation: Int,
        offsetX: Int,
        offsetZ: Int,
        uid: Int,
        arrangement: Int
    ) {
        val t = tileOrNew(level, x, z) ?: return
        val decor = Decor()
        decor.x = x * 128 + 64
        decor.z = z * 128 + 64
        decor.y = height
        decor.modelA = modelA
        decor.modelB = modelB
        decor.orientation = orientation
        decor.rotation = rotation
        decor.offsetX = offsetX
        decor.offsetZ = offsetZ
        decor.uid = uid
        decor.flags = arrangement
        t.decor = decor
    }

    fun addGroundDecor(level: Int, x: Int, z: Int, height: Int, model: Entity?, uid: Int, arrangement: Int) {
        val t = tileOrNew(level, x, z) ?: return
        val decor = GroundDecor()
        decor.model = model
        decor.height = height
        decor.uid = uid
        decor.arrangement = arrangement
        t.groundDecor = decor
    }

    /** Shows the top three objects of a ground item pile on a tile. */
    fun addGroundObject(
        level: Int,
        x: Int,
        z: Int,
        height: Int,
        top: Entity?,
        key: Int,
        second: Entity?,
        third: Entity?
    ) {
        val t = tileOrNew(level, x, z) ?: return
        val objects = GroundObjects()
        objects.top = top
        objects.second = second
        objects.third = third
        objects.height = height
        objects.key = key
        t.objects = objects
    }

    fun removeWall(level: Int, x: Int, z: Int) {
        tile(level, x, z)?.wall = null
    }

    fun removeDecor(level: Int, x: Int, z: Int) {
        tile(level, x, z)?.decor = null
    }

    fun removeGroundDecor(level: Int, x: Int, z: Int) {
        tile(level, x, z)?.groundDecor = null
    }

    fun removeGroundObject(level: Int, x: Int, z: Int) {
        tile(level, x, z)?.objects = null
    }

    /** Removes the static locs (not the dynamic entities) that cover tile (x, z). */
    fun removeLocation(level: Int, x: Int, z: Int) {
        val t = tile(level, x, z) ?: return
        // The loop runs over a copy, because unlinkTiles removes entries from this same list. A
        // multi-tile loc leaves every tile it covers.
        for (loc in ArrayList(t.locations)) {
            // Dynamic entities stay. Only clearEntities or a re-add removes them.
            if (loc in dynamicLocations) {
                continue
            }
            unlinkTiles(loc)
        }
    }

    fun getWall(level: Int, x: Int, z: Int): Wall? = tile(level, x, z)?.wall

    fun getDecor(level: Int, x: Int, z: Int): Decor? = tile(level, x, z)?.decor

    /** The first static loc on the tile, or null. */
    fun getLocation(level: Int, x: Int, z: Int): Location? =
        tile(level, x, z)?.locations?.firstOrNull { it !in dynamicLocations }

    /**
     * 0 stands for nothing, matching the uid rule in the class comment.
     */
    fun getWallUid(level: Int, x: Int, z: Int): Int = tile(level, x, z)?.wall?.uid ?: 0

    fun getDecorUid(level: Int, x: Int, z: Int): Int = tile(level, x, z)?.decor?.uid ?: 0

    fun getLocationUid(level: Int, x: Int, z: Int): Int = getLocation(level, x, z)?.uid ?: 0

    fun getGroundDecorUid(level: Int, x: Int, z: Int): Int = tile(level, x, z)?.groundDecor?.uid ?: 0

    /** The arrangement (shape and angle) of whichever record on the tile has [uid], or -1. */
    fun getArrangement(level: Int, x: Int, z: Int, uid: Int): Int {
        // Records are checked in the order wall, decor, ground decor, locs, and the first uid
        // match wins. The locs include dynamic entities.
        val t = tile(level, x, z) ?: return -1
        val wall = t.wall
        if (wall != null && wall.uid == uid) {
            // & 0xff keeps the shape in bits 0..4 and the angle in bits 6..7. For example, 0x4A
            // gives shape 10 and angle 1.
            return wall.flags and 0xff
        }
        val decor = t.decor
        if (decor != null && decor.uid == uid) {
            return decor.flags and 0xff
        }
        val groundDecor = t.groundDecor
        if (groundDecor != null && groundDecor.uid == uid) {
            return groundDecor.arrangement and 0xff
        }
        for (loc in t.locations) {
            if (loc.uid == uid) {
                return loc.flags and 0xff
            }
        }
        return -1
    }
}
