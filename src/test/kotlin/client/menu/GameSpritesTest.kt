package client.menu

import client.boot.Client
import client.boot.GameAssetLoader
import client.cache.Js5Fixture
import client.cache.Js5NetSystem
import client.camera.CameraPitchState
import client.camera.CameraTarget
import client.camera.CameraYawState
import client.friends.FriendIgnoreStrings
import client.gfx.Pix32
import client.gfx.PixelRect
import client.gfx.ScrollbarArchive
import client.gfx.SpriteGroupLoader
import client.map.MinimapCompass
import client.map.MinimapRenderer
import client.map.WorldMapUI
import client.player.LocalPlayer
import client.scene.SceneBaseZ
import client.scene.SceneTileHeights3D
import client.scene.WorldBaseCoord
import client.ui.IfType
import client.ui.InterfaceAnimation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Draws the viewport and minimap after loading sprites from game-stream archive 8, then checks
 * single pixels in the 765-wide draw target.
 */
class GameSpritesTest {

    /**
     * The fixture stream takes each group as its container plus the names of its files, here a
     * single file.
     */
    private fun group(name: String, file: ByteArray) = Pair(Js5Fixture.container(file), listOf(name))

    /**
     * The groups GameAssetLoader.loadSprites fetches: a yellow hint arrow, a blue compass, a red
     * flag, the scroll bar, and a mapback whose clear pixels are columns 60..169 and the 20x20 corner.
     */
    private val sprites = mapOf(
        0 to group("headicons_hint", Js5Fixture.sprite(20, 20, 0xFFFF00, 2)),
        1 to group("compass", Js5Fixture.sprite(33, 33, 0x0000FF)),
        2 to group("mapmarker", Js5Fixture.sprite(15, 15, 0xFF0000, 2)),
        3 to group("scrollbar", Js5Fixture.sprite(16, 16, 0x808080, 2)),
        4 to group("mapback", Js5Fixture.sprite(172, 156, 0x3E3529) { x, y -> x in 60..169 || (x < 20 && y < 20) }),
    )

    /** Loads the sprites through the asset loader's sprite step, onto a 765x503 draw target. */
    private fun withSprites(body: (java.net.Socket) -> Unit) {
        try {
            Js5Fixture.withGameStream(mapOf(8 to sprites)) { server ->
                val index = Js5NetSystem.createJs5Provider(8, false, false, true)
                val end = System.currentTimeMillis() + 10000
                // loadSprites returns false until every group has arrived, so it is polled every 5
                // ms and fails after 10 seconds.
                while (!GameAssetLoader.loadSprites(index)) {
                    check(System.currentTimeMillis() < end) { "sprites not loaded" }
                    Thread.sleep(5)
                }
                PixelRect.setTarget(IntArray(765 * 503), 765, 503)
                body(server)
            }
        } finally {
            // These statics outlive the test, so they are reset even on failure; later tests then
            // start with no sprites, no draw target and no hint type.
            PixelRect.releaseTarget()
            MinimapCompass.compassSprites = null
            MinimapRenderer.destroy()
            WorldMapUI.mapImage = null
            SpriteGroupLoader.mapMarkerSprites = null
            SpriteGroupLoader.headIconHintSprites = null
            ScrollbarArchive.scrollbarSprites = null
            InterfaceAnimation.hintType = 0
        }
    }

    @Test
    fun theTileHintArrowPacketDrawsTheHintSpriteOverItsTile() = withSprites { server ->
        // The camera 1000 units south of tile (50, 50) at its ground height, looking north.
        SceneBaseZ.baseZ = 0
        WorldBaseCoord.baseY = 0
        // A tile centre in fine units: 50 * 128 + 64 = 6464.
        CameraTarget.cameraX = 50 * 128 + 64
        CameraTarget.cameraZ = 50 * 128 + 64 - 1000
        // With pitch 0 and the camera at ground height, the tile lands on the view's middle row.
        CameraTarget.cameraY = SceneTileHeights3D.getTileHeight(LocalPlayer.currentLevel, 50 * 128 + 64, 50 * 128 + 64)
        CameraYawState.cameraYaw = 0
        CameraPitchState.cameraPitch = 0
        // 130 SET_HINT_ARROW, type 2: the tile (50, 50).
        Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(130); writeByte(2); writeShort(50); writeShort(50) })
        Client.gameCycle = 0
        val view = IfType().apply { contentType = MenuBuilder.CONTENT_VIEWPORT; width = 512; height = 334 }
        // The view is placed at (4, 4), which is where the "4 +" in each pixel index comes from.
        MenuBuilder.drawInterface(arrayOf(view), 0, 4, 4, 0, 334, 512, -1)
        // The tile projects to the view's centre (256, 167); the arrow's corner is 12 left of and 28 above it.
        val pixels = PixelRect.pixels!!
        // Row 4 + 167 - 28 = 143, column 4 + 256 - 12 = 248, at a row stride of 765.
        assertEquals(0xFFFF00, pixels[(4 + 167 - 28) * 765 + 4 + 256 - 12])
        // The column left of the corner stays clear, so the arrow starts exactly 12 left of
        // centre.
        assertEquals(0, pixels[(4 + 167 - 28) * 765 + 4 + 256 - 13])
    }

    @Test
    fun theMinimapShowsTheMapAndTheCompassOnlyWhereTheLoadedMaskIsClear() = withSprites {
        // As SceneBaseZ.loadScene does once the mask is loaded.
        FriendIgnoreStrings.computeMinimapMaskBounds()
        WorldMapUI.mapImage = Pix32(416, 416).apply { pixels.fill(0x00FF00) }
        val map = IfType().apply { contentType = MenuBuilder.CONTENT_MINIMAP; width = 172; height = 156 }
        // Without a local player the middle of the map image is drawn.
        val player = LocalPlayer.localPlayer
        // The player is restored right after the draw so that other code keeps seeing the same
        // local player.
        LocalPlayer.localPlayer = null
        MenuBuilder.drawInterface(arrayOf(map), 0, 0, 0, 0, 503, 765, -1)
        LocalPlayer.localPlayer = player
        val pixels = PixelRect.pixels!!
        // On row 120 only columns 60..169 are clear in the mask. 59 and 170 stay 0, and both edges
        // of the clear range show green.
        assertEquals(listOf(0, 0x00FF00, 0x00FF00, 0), listOf(59, 60, 169, 170).map { pixels[120 * 765 + it] })
        // Row 10 lies in the 20x20 clear corner: the blue compass covers columns 0..19 and is cut
        // off at 20.
        assertEquals(listOf(0x0000FF, 0x0000FF, 0), listOf(0, 19, 20).map { pixels[10 * 765 + it] })
        // The compass is 33 tall, but row 25 is below the clear corner, so the mask hides it
        // there.
        assertEquals(0, pixels[25 * 765 + 10])
    }
}
