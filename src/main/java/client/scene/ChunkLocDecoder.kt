/*
 * Walks a delta-coded loc stream and places each loc that lies inside one 8x8 chunk of the given
 * plane into the scene. Each placed loc's position and orientation are rotated by the chunk
 * rotation, and it is added together with the collision map of the level it blocks.
 */
package client.scene

import client.loc.LocSceneRenderer
import client.loc.LocType
import client.net.Packet
import client.world3d.World3D

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object ChunkLocDecoder {

    @JvmStatic
    @OriginalMember(owner = "client!we", name = "a", descriptor = "(II[BIIIILclient!vd;I[Lclient!qf;I)V")
    fun decodeChunkLocs(
        @OriginalArg(1) level: Int,
        @OriginalArg(2) data: ByteArray?,
        @OriginalArg(3) plane: Int,
        @OriginalArg(4) chunkY: Int,
        @OriginalArg(5) baseY: Int,
        @OriginalArg(6) offsetX: Int,
        @OriginalArg(7) world: World3D?,
        @OriginalArg(8) rotation: Int,
        @OriginalArg(9) collisionMaps: Array<CollisionMap>,
        @OriginalArg(10) chunkX: Int
    ) {
        val packet = Packet(data)
        // Starts at -1 so a first id delta of 1 gives loc id 0; an id delta of 0 ends the whole
        // stream.
        var locId = -1

        while (true) {
            val idDelta = packet.readSmart()

            if (idDelta == 0) {
                return
            }

            locId += idDelta

            // Positions restart for each loc id and each entry adds posDelta - 1, so from 0 a
            // delta of 65 gives 64, which is x 1, y 0 on plane 0; a 0 delta ends this loc's list.
            var packedPos = 0

            while (true) {
                val posDelta = packet.readSmart()

                if (posDelta == 0) {
                    break
                }

                val info = packet.readUnsignedByte()
                packedPos += posDelta - 1

                // packed position: plane << 12 | x << 6 | y
                val x = (packedPos shr 6) and 0x3F
                val y = packedPos and 0x3F
                // The info byte holds orientation in its low two bits and the loc type in the
                // upper six, so 0x0E means type 3, orientation 2.
                val orientation = info and 0x3
                val locPlane = packedPos shr 12
                val type = info shr 2

                if (plane == locPlane && chunkX <= x && x < chunkX + 8 && chunkY <= y && y < chunkY + 8) {
                    val locType = LocType.getLocType(locId)

                    val worldX = offsetX + Wall.rotateLocCoord(y and 0x7, locType.sizeY, orientation, locType.sizeX, x and 0x7, rotation)
                    val worldY = baseY + LocSceneRenderer.transformLocCoord(orientation, y and 0x7, rotation, locType.sizeY, locType.sizeX, x and 0x7)

                    // Only coordinates 1 to 102 are kept; continue skips just this placement and
                    // keeps reading the list.
                    if (worldX <= 0 || worldY <= 0 || worldX >= 103 || worldY >= 103) {
                        continue
                    }

                    var tilePlane = level

                    // When bit 0x2 of the plane-1 tile flags is set, collision goes one level
                    // down, and a level below 0 means no collision map.
                    if ((TileRenderState.tileRenderFlags!![1]!![worldX]!![worldY].toInt() and 0x2) == 2) {
                        tilePlane = level - 1
                    }

                    var collisionMap: CollisionMap? = null

                    if (tilePlane >= 0) {
                        collisionMap = collisionMaps[tilePlane]
                    }

                    // Orientation adds the chunk rotation modulo 4, so rotation 3 with orientation
                    // 2 gives 1.
                    LocSceneRenderer.addLocToScene(world!!, worldY, type, locId, (rotation + orientation) and 0x3, collisionMap, level, worldX)
                }
            }
        }
    }
}
