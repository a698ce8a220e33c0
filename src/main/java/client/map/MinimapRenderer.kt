package client.map

import client.cache.Js5Index
import client.gfx.Pix32
import client.gfx.Pix8
import client.world3d.World3DHost

import kotlin.jvm.JvmField

/**
 * Minimap state: the sprite archive handle, the mapback mask and its per-row spans, and the
 * per-plane minimap image built by [renderMinimap].
 */
object MinimapRenderer {
    /** The sprite archive (8). */
    @JvmField
    var js5MediaProvider: Js5Index? = null

    /** Frame counter of MenuBuilder.processTopLevelInterface; compared with IfType.lastDrawCycle. */
    @JvmField
    var lastWidgetTick: Int = 0

    /** The "mapback" mask: palette index 0 is the visible (transparent) map area. */
    @JvmField
    var minimapImage: Pix8? = null

    @JvmField
    var compassRowStartOffsets: IntArray? = null

    @JvmField
    var minimapRowStartOffsets: IntArray? = null

    @JvmField
    var mapEdgeSprite: Pix32? = null

    @JvmField
    var minimapFrameSprites: Array<Pix8?>? = null

    /**
     * Rebuilds the minimap image of plane [level] into WorldMapUI.mapImage: 4x4 pixels per tile of
     * the 104x104 scene, north up (tile z 103 on the top row, tile x 0 in the left column). A tile
     * takes the overlay colour the scene stored in World3DHost.world3D, else its underlay colour;
     * tiles without either stay 0 (shown black).
     */
    fun renderMinimap(level: Int) {
        // 104 tiles at 4 px each gives 416 px per side.
        val size = 104 * 4
        // The previous image is reused only when it is exactly 416x416; otherwise a new one is
        // allocated.
        val image = WorldMapUI.mapImage?.takeIf { it.width == size && it.height == size } ?: Pix32(size, size)
        val pixels = image.pixels
        // Cleared first, so tiles with no colour, and any part beyond a smaller scene, stay 0.
        java.util.Arrays.fill(pixels, 0)
        val world = World3DHost.world3D
        // A level outside the stored planes leaves the image all 0.
        if (world != null && level in world.underlayRgb.indices) {
            val underlays = world.underlayRgb[level]
            val overlays = world.overlayRgb[level]
            for (x in 0 until minOf(104, underlays.size)) {
                for (z in 0 until minOf(104, underlays[x].size)) {
                    var rgb = overlays[x][z]
                    // -1 marks a tile with no overlay, and then no underlay either.
                    if (rgb == -1) rgb = underlays[x][z]
                    // Colour 0 is the transparent key of Pix32.draw; nudge true black to 1.
                    if (rgb == -1) continue
                    if (rgb == 0) rgb = 1
                    // The second scene index (fineX) runs across, the first (fineY) up the image,
                    // as the minimap component draws it.
                    val top = (103 - x) * 4
                    for (py in 0 until 4) {
                        // Fills columns z*4..z*4+3 of one row; z 10, for example, covers columns
                        // 40..43.
                        java.util.Arrays.fill(pixels, (top + py) * size + z * 4, (top + py) * size + z * 4 + 4, rgb)
                    }
                }
            }
        }
        // Reassigned even when reused, so a freshly allocated image replaces the old one.
        WorldMapUI.mapImage = image
    }

    /**
     * lastWidgetTick and WorldMapUI.mapImage are left as they are.
     */
    fun destroy() {
        js5MediaProvider = null
        minimapImage = null
        compassRowStartOffsets = null
        minimapRowStartOffsets = null
        mapEdgeSprite = null
        minimapFrameSprites = null
    }
}
