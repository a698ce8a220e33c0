/*
 * Loads a one-region scene end to end from a fixture game stream that holds terrain and loc groups
 * for region 50_50 and one underlay, overlay and loc config each. The test points the providers at
 * that stream, feeds an UPDATE_REGION packet and polls SceneBaseZ.loadScene until the game state
 * leaves 25. It then checks heights, bridge planes, collision flags, overlay and underlay colours
 * and minimap pixels, and the finally block clears the static state the load leaves behind.
 */
package client.scene

import client.boot.GameShell
import client.cache.Js5Fixture
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.map.MinimapRenderer
import client.map.WorldMapUI
import client.net.OutboundPacket
import client.player.PlayerDesignDefaults
import client.world3d.World3DHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SceneLoadTest {

    /** Region 50_50: plane 0 flat at height 5 on underlay 1, a row of overlay 1 at x = 10; planes 1..3 empty but a bridge flag at plane 1 (12, 14). */
    private val terrain = Js5Fixture.bytes {
        // Tiles are written plane, then x, then z. On plane 0 each tile is underlay opcode 82,
        // then opcode 1 with height 5, which ends the tile.
        for (plane in 0 until 4) for (x in 0 until 64) for (z in 0 until 64) {
            if (plane == 0) {
                // Opcode 2 with operand 1 gives the column at x = 10 its overlay.
                if (x == 10) { writeByte(2); writeByte(1) }
                writeByte(82); writeByte(1); writeByte(5)
            } else {
                if (plane == 1 && x == 12 && z == 14) writeByte(51)
                writeByte(0)
            }
        }
    }

    /** Loc 0 (shape 10, angle 0) at region tile (20, 20) of plane 0. */
    private val locs = Js5Fixture.bytes { writeByte(1); writeShort(0x8000 or (20 * 64 + 20 + 1)); writeByte(10 shl 2); writeByte(0); writeByte(0) }

    private fun config(vararg bytes: Int) = ByteArray(bytes.size) { bytes[it].toByte() }

    @Test
    fun theRegionPacketLoadsTerrainLocsAndOverlayColoursAndAcknowledgesTheScene() {
        try {
            Js5Fixture.withGameStream(mapOf(
                5 to mapOf(
                    0 to Pair(Js5Fixture.container(terrain), listOf("m50_50")),
                    1 to Pair(Js5Fixture.container(locs), listOf("l50_50")),
                ),
                2 to mapOf(
                    1 to Pair(Js5Fixture.container(config(1, 0x3C, 0x8A, 0x30, 0)), listOf("underlay0")),
                    4 to Pair(Js5Fixture.container(config(1, 0x7A, 0x64, 0x48, 0)), listOf("overlay0")),
                    6 to Pair(Js5Fixture.container(config(0)), listOf("loc0")),
                ),
            )) { server ->
                // As GameAssetLoader.handOut does.
                val configs = Js5NetSystem.createJs5Provider(2, false, false, true)
                Js5MasterProvider.js5MapTerrainProvider = Js5NetSystem.createJs5Provider(5, false, false, true)
                FloType.js5FloorIndex = configs
                PlayerDesignDefaults.js5Config = configs
                // Rewinding the outbound packet makes the byte checked after loading the last one
                // the scene load wrote.
                OutboundPacket.outPacket!!.cursor = 0

                // 244 UPDATE_REGION around chunk (404, 404): the scene starts at world 3184, 3184.
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(244); writeShort(404); writeShort(404); writeByte(0); writeByte(0) })
                assertEquals(25, GameShell.gameState)
                // loadScene is called every 5 ms until the state leaves 25 or 10 seconds pass, so
                // a stalled load fails the next assertion instead of hanging.
                val end = System.currentTimeMillis() + 10000
                while (GameShell.gameState == 25 && System.currentTimeMillis() < end) {
                    SceneBaseZ.loadScene()
                    Thread.sleep(5)
                }
                assertEquals(30, GameShell.gameState)
                assertEquals(39, OutboundPacket.outPacket!!.buffer!![OutboundPacket.outPacket!!.cursor - 1].toInt())

                // Region tile (x, z) is scene tile (16 + x, 16 + z).
                assertEquals(-40, SceneTileHeights3D.tileHeights!![0]!![30]!![30])
                // Plane 1 over the bridge tile is drawn from plane 0.
                assertEquals(0, SceneTileHeights3D.getTopLevelPlane(1, 28, 30))
                // The bridge sits at region (12, 14), which is scene (28, 30). The swapped tile
                // (30, 28) stays on plane 1, which pins the argument order.
                assertEquals(1, SceneTileHeights3D.getTopLevelPlane(1, 30, 28))
                // The loc at region (20, 20) lands on scene (36, 36). Tile (37, 36) stays clear,
                // so the loc covers no more than one tile along x.
                assertTrue(SceneCollisionMaps.sceneCollisionMaps!![0]!!.flags[36][36] and CollisionMap.LOC != 0)
                assertEquals(0, SceneCollisionMaps.sceneCollisionMaps!![0]!!.flags[37][36] and CollisionMap.LOC)
                val world = World3DHost.world3D!!
                // 0x7A6448 is overlay0's three colour bytes. Scene x 26 is the overlay row at
                // region x = 10, while x 27 has only underlay.
                assertEquals(0x7A6448, world.overlayRgb[0][26][30])
                assertEquals(-1, world.overlayRgb[0][27][30])
                assertNotEquals(-1, world.underlayRgb[0][27][30])
                // The minimap draws the scene's second index across and the first up.
                val minimap = WorldMapUI.mapImage!!
                // Each tile is 4 pixels on an image 416 wide, with rows flipped. First index 26
                // gives row (103 - 26) * 4 = 308, and second index 30 gives column 120.
                assertEquals(0x7A6448, minimap.pixels[(103 - 26) * 4 * 416 + 30 * 4])
                assertEquals(world.underlayRgb[0][27][30], minimap.pixels[(103 - 27) * 4 * 416 + 30 * 4])
            }
        } finally {
            // Resets the statics the load set, so later tests do not see this scene.
            GameShell.gameState = 0
            FloType.destroy()
            PlayerDesignDefaults.js5Config = null
            Js5MasterProvider.js5MapTerrainProvider = null
            MinimapRenderer.compassRowStartOffsets = null
        }
    }
}
