package client.scene

import client.boot.GameShell
import client.cache.BufferedFile
import client.cache.Js5Index
import client.cache.Js5MasterIndexFile
import client.cache.Js5MasterProvider
import client.camera.CameraTarget
import client.friends.FriendIgnoreStrings
import client.i18n.JagString
import client.loc.LocSpawned
import client.loc.LocationModelCache
import client.login.TitleBackgroundSprite
import client.map.MinimapLevel
import client.map.MinimapRenderer
import client.net.OutboundPacket
import client.net.Packet
import client.net.WorldConnectionConfig
import client.obj.GroundItemState
import client.player.LocalPlayer
import client.ui.InterfaceArray
import client.world3d.World3D
import client.world3d.World3DHost

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Scene base on the second axis, scene-load progress, and the state-25 scene loader.
 *
 * Map data comes from the maps archive (the provider in Js5MasterProvider.js5MapTerrainProvider,
 * or else SceneLoadState.js5Index). Each 64x64 region (rx, rz) has a terrain group named
 * "m{rx}_{rz}" and a loc group named "l{rx}_{rz}", looked up by name hash; rx counts along the
 * first scene axis (world first-axis tile / 64), rz along the second. Each group is a single file.
 */
object SceneBaseZ {

    /**
     * World origin of the scene on the second axis; it is subtracted to get region origins.
     */
    @JvmField
    var baseZ: Int = 0

    /**
     * Chunk coordinate of the centre; the regions covering chunks within ±6 of it are loaded.
     */
    @JvmField
    var localRegionCenterZ: Int = 0

    /**
     * Stays -1 until the first scene is built.
     */
    @JvmField
    var lastPlane: Int = -1

    @JvmField
    var baseSceneX: Int = 0

    @JvmField
    var mapRegionCenterZ: Int = 0

    /** Map groups still missing while SceneLoadState.sceneLoadState is 1. */
    @JvmField
    var missingMapGroups: Int = 0

    /** Largest count of loc models waited for while SceneLoadState.sceneLoadState is 2. */
    @JvmField
    var peakMissingLocModels: Int = 0

    /**
     * There are sixteen slots for cache files.
     */
    @JvmField
    var cacheFiles: Array<BufferedFile?>? = arrayOfNulls(16)

    /** Ticks to wait for loc models before the scene is built without them. */
    private const val MODEL_WAIT_TICKS = 250

    private var regionX: IntArray = IntArray(0)
    private var regionZ: IntArray = IntArray(0)
    private var terrainGroups: IntArray = IntArray(0)
    private var locGroups: IntArray = IntArray(0)
    private var terrainData: Array<ByteArray?> = arrayOfNulls(0)
    private var locData: Array<ByteArray?> = arrayOfNulls(0)
    private var loadingCenterX = -1
    private var loadingCenterZ = -1
    private var modelWaitTicks = 0

    @JvmStatic
    fun destroy() {
        cacheFiles = null
        regionX = IntArray(0)
        regionZ = IntArray(0)
        terrainGroups = IntArray(0)
        locGroups = IntArray(0)
        terrainData = arrayOfNulls(0)
        locData = arrayOfNulls(0)
    }

    private fun mapIndex(): Js5Index? = Js5MasterProvider.js5MapTerrainProvider ?: SceneLoadState.js5Index

    /**
     * One tick of the scene loader (game state 25). State 0 names the region groups, state 1
     * waits for them, state 2 waits for the loc models, then the scene is built and the game
     * returns to state 30.
     */
    @JvmStatic
    fun loadScene() {
        val centerX = MinimapLevel.localRegionCenterX
        val centerZ = localRegionCenterZ
        // Group names are built from the centre captured at state 0, so a changed centre
        // invalidates any groups already fetched.
        if (SceneLoadState.sceneLoadState != 0 && (centerX != loadingCenterX || centerZ != loadingCenterZ)) {
            // The region changed during the load: start again.
            SceneLoadState.sceneLoadState = 0
        }
        if (SceneLoadState.sceneLoadState == 0) {
            val index = mapIndex()
            if (index != null && !index.isIndexReady()) {
                // The group names are not known before the archive index is here.
                return
            }
            requestRegions(centerX, centerZ)
            SceneLoadState.sceneLoadState = 1
        }
        if (SceneLoadState.sceneLoadState == 1) {
            if (!pollMapGroups()) {
                return
            }
            SceneLoadState.sceneLoadState = 2
            modelWaitTicks = 0
            peakMissingLocModels = 0
        }
        if (SceneLoadState.sceneLoadState == 2) {
            val missing = countMissingLocModels()
            Js5MasterProvider.missingLocModels = missing
            // The post-increment counts this tick, so the wait ends after at most 250 ticks even
            // if models never arrive. The scene is then built with the models still missing.
            if (missing > 0 && modelWaitTicks++ < MODEL_WAIT_TICKS) {
                if (peakMissingLocModels < missing) {
                    peakMissingLocModels = missing
                }
                return
            }
            Js5MasterProvider.missingLocModels = 0
            buildScene()
            SceneLoadState.sceneLoadState = 0
            SceneLoadState.sceneLoadComplete = true
            // Tells the server the map is in place.
            OutboundPacket.outPacket?.writeByte(39)
            GameShell.gameState = 30
        }
    }

    private fun requestRegions(centerX: Int, centerZ: Int) {
        loadingCenterX = centerX
        loadingCenterZ = centerZ
        val ids = ArrayList<Int>()
        for (cx in centerX - 6..centerX + 6) {
            for (cz in centerZ - 6..centerZ + 6) {
                // Negative chunks are skipped because shifting them would produce negative region
                // numbers.
                if (cx < 0 || cz < 0) {
                    continue
                }
                // Region id is (chunk / 8) << 8 | (chunk / 8), because a 64-tile region spans 8
                // chunks. For example, chunks (400, 410) give regions (50, 51), which is id 12851.
                val id = ((cx shr 3) shl 8) or (cz shr 3)
                if (id !in ids) {
                    ids.add(id)
                }
            }
        }
        val count = ids.size
        regionX = IntArray(count) { ids[it] shr 8 }
        regionZ = IntArray(count) { ids[it] and 0xff }
        // The ids stay -1 when there is no map index or no group has that name. pollMapGroups
        // treats those regions as present with no data.
        terrainGroups = IntArray(count) { -1 }
        locGroups = IntArray(count) { -1 }
        terrainData = arrayOfNulls(count)
        locData = arrayOfNulls(count)
        val index = mapIndex()
        for (i in 0 until count) {
            if (index != null) {
                terrainGroups[i] = index.getGroupIdByName(JagString.literal("m" + regionX[i] + "_" + regionZ[i]))
                locGroups[i] = index.getGroupIdByName(JagString.literal("l" + regionX[i] + "_" + regionZ[i]))
            }
        }
        WorldConnectionConfig.mapRegionIds = IntArray(count) { ids[it] }
        SceneLoadState.terrainGroupIds = terrainGroups
        Js5MasterIndexFile.peakMissingMapGroups = 0
        missingMapGroups = 0
    }

    /** Fetches what has arrived; true once every named group is here. Absent groups count as here. */
    private fun pollMapGroups(): Boolean {
        val index = mapIndex()
        var missing = 0
        for (i in regionX.indices) {
            if (terrainGroups[i] != -1 && terrainData[i] == null) {
                // This is called again every tick and fetches only files still null, so files that
                // already arrived are not requested again.
                terrainData[i] = index?.getFile(terrainGroups[i], 0)
                if (terrainData[i] == null) {
                    missing++
                }
            }
            if (locGroups[i] != -1 && locData[i] == null) {
                locData[i] = index?.getFile(locGroups[i], 0)
                if (locData[i] == null) {
                    missing++
                }
            }
        }
        missingMapGroups = missing
        return missing == 0
    }

    /** Counts the locs in the scene whose models are not loaded yet (and starts their loads). */
    private fun countMissingLocModels(): Int {
        var missing = 0
        for (i in regionX.indices) {
            val data = locData[i] ?: continue
            val originX = regionX[i] * 64 - WorldBaseCoord.baseY
            val originZ = regionZ[i] * 64 - baseZ
            // A new Packet is made each tick, so the whole loc list is re-read from the start
            // every time.
            val packet = Packet(data)
            var locId = -1
            while (true) {
                // Loc ids are delta-coded from -1, so the first delta of 1 gives id 0. A delta of
                // 0 ends the list.
                val idDelta = packet.readSmart()
                if (idDelta == 0) {
                    break
                }
                locId += idDelta
                var packedPos = 0
                while (true) {
                    val posDelta = packet.readSmart()
                    if (posDelta == 0) {
                        break
                    }
                    // The position is also delta-coded, offset by one because 0 ends the loc's
                    // positions. In the low 12 bits, bits 6..11 are the first axis and bits 0..5
                    // the second; for example, 130 gives (2, 2).
                    packedPos += posDelta - 1
                    val info = packet.readUnsignedByte()
                    val x = originX + (packedPos shr 6 and 0x3f)
                    val z = originZ + (packedPos and 0x3f)
                    // Only locs inside 1..102 are waited for, so the outer ring of the scene never
                    // delays the load.
                    if (x in 1..102 && z in 1..102 && !LocationModelCache.isLocModelReady(locId, info shr 2)) {
                        missing++
                    }
                }
            }
        }
        return missing
    }

    private fun buildScene() {
        var world = World3DHost.world3D
        if (world == null) {
            // The world and the maps below are reused and reset between loads, and are only
            // allocated if they were released.
            world = World3D(4, 104, 104)
            World3DHost.world3D = world
        }
        world.reset()

        var maps = SceneCollisionMaps.sceneCollisionMaps
        if (maps == null) {
            maps = arrayOfNulls(4)
            SceneCollisionMaps.sceneCollisionMaps = maps
        }
        for (level in 0 until 4) {
            val map = maps[level]
            if (map == null) {
                maps[level] = CollisionMap(104, 104)
            } else {
                map.reset()
            }
        }

        InterfaceArray.initTerrainBuffers()
        var flags = TileRenderState.tileRenderFlags
        if (flags == null) {
            flags = Array(4) { Array(104) { ByteArray(104) } }
            TileRenderState.tileRenderFlags = flags
        }
        var heights = SceneTileHeights3D.tileHeights
        if (heights == null) {
            // Corner heights are 105x105 because 104 tiles have 105 corners per axis.
            heights = Array(4) { Array(105) { IntArray(105) } }
            SceneTileHeights3D.tileHeights = heights
        }
        for (level in 0 until 4) {
            for (x in 0 until 104) {
                flags[level][x].fill(0)
            }
            for (x in 0 until 105) {
                heights[level][x].fill(0)
            }
        }
        LocationModelCache.clearPositionedSounds()

        // Terrain, region by region. Chunks no region covers get flat heights joined to their
        // neighbours.
        val covered = Array(13) { BooleanArray(13) }
        for (i in regionX.indices) {
            val data = terrainData[i] ?: continue
            val originX = regionX[i] * 64 - WorldBaseCoord.baseY
            val originZ = regionZ[i] * 64 - baseZ
            FriendIgnoreStrings.decodeMapChunkTerrain(data, WorldBaseCoord.baseY, originZ, baseZ, maps, originX)
            for (cx in 0 until 13) {
                for (cz in 0 until 13) {
                    // A chunk counts as covered when its first tile falls inside this region's
                    // 64x64 tiles.
                    if (cx * 8 >= originX && cx * 8 < originX + 64 && cz * 8 >= originZ && cz * 8 < originZ + 64) {
                        covered[cx][cz] = true
                    }
                }
            }
        }
        for (cx in 0 until 13) {
            for (cz in 0 until 13) {
                if (!covered[cx][cz]) {
                    for (level in 0 until 4) {
                        // This runs after all terrain has been decoded, so covered chunks are
                        // never overwritten.
                        CameraTarget.clearHeightMap(cx * 8, cz * 8, level)
                    }
                }
            }
        }
        // The last row and column of corner heights copy their neighbours.
        for (level in 0 until 4) {
            for (n in 0 until 104) {
                heights[level][104][n] = heights[level][103][n]
                heights[level][n][104] = heights[level][n][103]
            }
            heights[level][104][104] = heights[level][103][103]
        }

        // Blocked terrain tiles (flag 1); under a bridge (flag 2 on level 1) they block the level below.
        for (level in 0 until 4) {
            for (x in 0 until 104) {
                for (z in 0 until 104) {
                    if ((flags[level][x][z].toInt() and 0x1) == 1) {
                        var target = level
                        // The bridge flag is always read from level 1. A blocked tile on level 0
                        // under a bridge gets target -1 and is skipped.
                        if ((flags[1][x][z].toInt() and 0x2) == 2) {
                            target--
                        }
                        if (target >= 0) {
                            maps[target]!!.setBlocked(x, z)
                        }
                    }
                }
            }
        }

        // Locs, chunk by chunk as the chunk decoder reads them.
        val nonNullMaps: Array<CollisionMap> = Array(4) { maps[it]!! }
        for (i in regionX.indices) {
            val data = locData[i] ?: continue
            val originX = regionX[i] * 64 - WorldBaseCoord.baseY
            val originZ = regionZ[i] * 64 - baseZ
            for (level in 0 until 4) {
                for (cx in 0 until 8) {
                    for (cz in 0 until 8) {
                        val sceneX = originX + cx * 8
                        val sceneZ = originZ + cz * 8
                        // Chunks fully outside the 104-tile scene are skipped. Partly visible
                        // chunks are still decoded.
                        if (sceneX + 8 <= 0 || sceneZ + 8 <= 0 || sceneX >= 104 || sceneZ >= 104) {
                            continue
                        }
                        ChunkLocDecoder.decodeChunkLocs(level, data, level, cz * 8, sceneZ, sceneX, world, 0, nonNullMaps, cx * 8)
                    }
                }
            }
        }

        // Colours need the final heights and flags, so this runs after all terrain and loc
        // decoding.
        buildTileColours(world, flags, heights)

        // Ground item piles and spawned locs go back on top of the new scene.
        if (GroundItemState.groundItems != null) {
            for (x in 0 until 104) {
                for (z in 0 until 104) {
                    GroundItemState.updateGroundObjectStack(z, x)
                }
            }
        }
        // Spawned locs are put back only after the base locs, so they sit on top of what the map
        // placed.
        LocSpawned.resetSpawnedLocs()

        if (MinimapRenderer.compassRowStartOffsets == null && MinimapRenderer.minimapImage != null) {
            FriendIgnoreStrings.computeMinimapMaskBounds()
        }
        // Recorded so the minimap can be redrawn when the player's level changes.
        lastPlane = LocalPlayer.currentLevel
        MinimapRenderer.renderMinimap(LocalPlayer.currentLevel)
    }

    /**
     * Underlay colours blended over the 11x11 tiles around each tile, shaded by the slope, stored
     * with the overlay shape in the world for the minimap.
     */
    private fun buildTileColours(world: World3D, flags: Array<Array<ByteArray>>, heights: Array<Array<IntArray>>) {
        val underlays = UnderlayBlend.underlayFloorData ?: return
        val overlays = SceneRenderData.tileOverlayIds
        val shapes = SceneRenderData.tileOverlayShape
        val rotations = SceneRenderData.tileOverlayRotation
        // These scratch grids are reused for every level. present is rewritten for every tile
        // before it is read.
        val hue = Array(104) { IntArray(104) }
        val sat = Array(104) { IntArray(104) }
        val light = Array(104) { IntArray(104) }
        val chroma = Array(104) { IntArray(104) }
        val present = Array(104) { BooleanArray(104) }
        for (level in 0 until 4) {
            for (x in 0 until 104) {
                for (z in 0 until 104) {
                    val id = underlays[level][x][z].toInt() and 0xff
                    present[x][z] = id > 0
                    if (id > 0) {
                        if (FloType.js5FloorIndex != null) {
                            val type = FluType.getFluType(id - 1)
                            hue[x][z] = type.hueMultiplier
                            sat[x][z] = type.saturation
                            light[x][z] = type.lightness
                            chroma[x][z] = type.chroma
                        } else {
                            // No floor config: a plain grass green.
                            hue[x][z] = 21
                            sat[x][z] = 128
                            light[x][z] = 96
                            chroma[x][z] = 64
                        }
                    }
                }
            }
            for (x in 0 until 104) {
                for (z in 0 until 104) {
                    var underlayRgb = -1
                    if (present[x][z]) {
                        var hueSum = 0
                        var satSum = 0
                        var lightSum = 0
                        var chromaSum = 0
                        var count = 0
                        // The window is clamped to the scene edge, so edge tiles average fewer
                        // neighbours. count is at least 1, because the tile itself is present.
                        for (bx in maxOf(0, x - 5)..minOf(103, x + 5)) {
                            for (bz in maxOf(0, z - 5)..minOf(103, z + 5)) {
                                if (present[bx][bz]) {
                                    hueSum += hue[bx][bz]
                                    satSum += sat[bx][bz]
                                    lightSum += light[bx][bz]
                                    chromaSum += chroma[bx][bz]
                                    count++
                                }
                            }
                        }
                        // Hue is weighted by chroma; h is a 0..255 hue, or 0 if all chroma is
                        // zero.
                        val h = if (chromaSum > 0) hueSum * 256 / chromaSum else 0
                        val hsl = TitleBackgroundSprite.packHsl16(h and 0xff, lightSum / count, satSum / count)
                        // heights has 105 entries per axis, so x + 1 and z + 1 stay in range at
                        // tile 103.
                        val dx = heights[level][x + 1][z] - heights[level][maxOf(0, x - 1)][z]
                        val dz = heights[level][x][z + 1] - heights[level][x][maxOf(0, z - 1)]
                        // The shade is darker on slopes that rise along either axis. With jitter 0
                        // and dx + dz = 320, the shade is 96 - 20 = 76.
                        var shade = 96 + UnderlayBlend.ambientLightJitter / 4 - (dx + dz) / 16
                        if (shade < 32) {
                            shade = 32
                        } else if (shade > 127) {
                            shade = 127
                        }
                        underlayRgb = hsl16ToRgb(UnderlayBlend.adjustOverlayLightness(hsl, shade))
                    }
                    val overlay = if (overlays != null) overlays[level][x][z].toInt() and 0xff else 0
                    // The shape is stored plus one, so 0 always means no overlay.
                    val shape = if (overlay > 0 && shapes != null) shapes[level][x][z].toInt() + 1 else 0
                    val rotation = if (rotations != null) rotations[level][x][z].toInt() else 0
                    world.setTile(level, x, z, shape, rotation, underlayRgb, if (overlay > 0) FloType.getOverlayRgb(overlay - 1) else -1)
                }
            }
        }
    }

    /** Converts a packed 16-bit colour (hue 6 bits, saturation 3, lightness 7) to 0xRRGGBB. */
    private fun hsl16ToRgb(hsl: Int): Int {
        // Hue and saturation are taken at the middle of their bucket, adding half a step (1/128
        // and 1/16).
        val h = (hsl shr 10 and 0x3f) / 64.0 + 0.0078125
        val s = (hsl shr 7 and 0x7) / 8.0 + 0.0625
        val l = (hsl and 0x7f) / 128.0
        var r = l
        var g = l
        var b = l
        if (s != 0.0) {
            val q = if (l < 0.5) l * (1.0 + s) else l + s - l * s
            val p = 2.0 * l - q
            r = hueChannel(p, q, h + 1.0 / 3.0)
            g = hueChannel(p, q, h)
            b = hueChannel(p, q, h - 1.0 / 3.0)
        }
        // The channel is scaled by 256 and clamped, so 1.0 maps to 255 rather than overflowing.
        val ri = (r * 256.0).toInt().coerceIn(0, 255)
        val gi = (g * 256.0).toInt().coerceIn(0, 255)
        val bi = (b * 256.0).toInt().coerceIn(0, 255)
        return (ri shl 16) or (gi shl 8) or bi
    }

    private fun hueChannel(p: Double, q: Double, hue: Double): Double {
        var t = hue
        if (t < 0.0) t += 1.0
        if (t > 1.0) t -= 1.0
        return when {
            6.0 * t < 1.0 -> p + (q - p) * 6.0 * t
            2.0 * t < 1.0 -> q
            3.0 * t < 2.0 -> p + (q - p) * (2.0 / 3.0 - t) * 6.0
            else -> p
        }
    }

    /**
     * Reads one terrain tile record and, for tiles inside the scene, stores it. The record is a
     * list of u8 opcodes:
     * - 0: end; the height is generated (level 0: smooth noise of the world position; above:
     *   240 over the level below).
     * - 1: u8 h follows, then end; the height is -8h on level 0, the level below minus 8h above.
     * - 2..49: u8 overlay id follows; shape (op - 2) / 4, rotation (op - 2) and 3.
     * - 50..81: tile flags op - 49 (1 blocked, 2 bridge, 4 roof visible, 8 forced level 0).
     * - 82..255: underlay id op - 81.
     * (tileX, tileY) are the first and second scene axes; originA/originB are the scene's world
     * origins on them; [rotation] turns the overlay.
     */
    @JvmStatic
    fun readTerrainTile(packet: Packet, plane: Int, originA: Int, rotation: Int, tileY: Int, tileX: Int, originB: Int) {
        val inside = tileX in 0..103 && tileY in 0..103
        val heights = SceneTileHeights3D.tileHeights
        if (inside) {
            // Flags are cleared first, so a record with no flag opcode leaves none from an earlier
            // load.
            TileRenderState.tileRenderFlags?.get(plane)?.get(tileX)?.set(tileY, 0.toByte())
        }
        while (true) {
            val op = packet.readUnsignedByte()
            if (op == 0) {
                if (inside && heights != null) {
                    // Heights grow more negative going up. An upper level reads the level below,
                    // so lower planes must be decoded first.
                    heights[plane][tileX][tileY] = if (plane == 0) {
                        -generatedHeight(tileX + originA, tileY + originB) * 8
                    } else {
                        heights[plane - 1][tileX][tileY] - 240
                    }
                }
                return
            }
            if (op == 1) {
                val h = packet.readUnsignedByte()
                if (inside && heights != null) {
                    // For example, h = 30 on level 0 stores -240.
                    heights[plane][tileX][tileY] = if (plane == 0) -h * 8 else heights[plane - 1][tileX][tileY] - h * 8
                }
                return
            }
            if (op <= 49) {
                val overlay = packet.readUnsignedByte()
                if (inside) {
                    SceneRenderData.tileOverlayIds?.get(plane)?.get(tileX)?.set(tileY, overlay.toByte())
                    SceneRenderData.tileOverlayShape?.get(plane)?.get(tileX)?.set(tileY, ((op - 2) / 4).toByte())
                    // The rotation of the record and the overlay's own rotation add, modulo 4.
                    SceneRenderData.tileOverlayRotation?.get(plane)?.get(tileX)?.set(tileY, ((op - 2 + rotation) and 0x3).toByte())
                }
            } else if (op <= 81) {
                if (inside) {
                    TileRenderState.tileRenderFlags?.get(plane)?.get(tileX)?.set(tileY, (op - 49).toByte())
                }
            } else if (inside) {
                UnderlayBlend.underlayFloorData?.get(plane)?.get(tileX)?.set(tileY, (op - 81).toByte())
            }
        }
    }

    /** Smooth value noise of a world position, 10..41 units of 8. */
    private fun generatedHeight(x: Int, z: Int): Int {
        val coarse = valueNoise(x + 45365, z + 91923, 32)
        val fine = valueNoise(x + 10294, z + 37821, 8)
        // (coarse * 3 + fine) is at most 1020, and 1020 / 32 = 31, so the result stays in 10..41.
        return 10 + (coarse * 3 + fine) / 32
    }

    /** Bilinear interpolation of hashed 0..255 lattice values spaced [scale] apart. */
    private fun valueNoise(x: Int, z: Int, scale: Int): Int {
        // floorDiv and floorMod keep negative positions interpolating continuously. With scale 32,
        // x = -1 gives cell -1 and fraction 31.
        val gx = Math.floorDiv(x, scale)
        val gz = Math.floorDiv(z, scale)
        val fx = Math.floorMod(x, scale)
        val fz = Math.floorMod(z, scale)
        val a = lattice(gx, gz)
        val b = lattice(gx + 1, gz)
        val c = lattice(gx, gz + 1)
        val d = lattice(gx + 1, gz + 1)
        val top = a * (scale - fx) + b * fx
        val bottom = c * (scale - fx) + d * fx
        return (top * (scale - fz) + bottom * fz) / (scale * scale)
    }

    private fun lattice(x: Int, z: Int): Int {
        var n = x * 57 + z * 131
        n = (n shl 13) xor n
        // Int overflow wraps as a hash. The top bits are kept and masked to 0..255.
        return (n * (n * n * 15731 + 789221) + 1376312589) ushr 8 and 0xff
    }
}
