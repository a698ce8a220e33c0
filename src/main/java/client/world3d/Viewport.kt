package client.world3d

import client.gfx.PixelRect

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The 3D rasteriser state on top of the current PixelRect target: per-row offsets into the
 * pixel array, the clip size, the projection centre and the quality switch.
 */
object Viewport {

    /** Offset of the first pixel of each row in PixelRect.pixels. */
    @JvmField
    var lineOffsets: IntArray? = null

    @JvmField
    var width: Int = 0

    @JvmField
    var height: Int = 0

    @JvmField
    var centerX: Int = 0

    @JvmField
    var centerY: Int = 0

    /** Set for the cheaper drawing mode (no alpha blending, flat shading where possible). */
    @JvmField
    var lowQuality: Boolean = true

    /** Recomputes the row offsets and clip size from the current PixelRect target. */
    @JvmStatic
    fun resetScanlineClip() {
        val rows = PixelRect.clipBottom
        // A clipBottom of zero or less gives an empty table, since a negative array size would
        // throw.
        val offsets = IntArray(if (rows > 0) rows else 0)
        for (y in offsets.indices) {
            // For example, with targetWidth 765, row 2 starts at pixel 1530.
            offsets[y] = y * PixelRect.targetWidth
        }
        lineOffsets = offsets
        width = PixelRect.clipRight
        height = PixelRect.clipBottom
        // The projection centre defaults to the middle of the clip area. setRasterCenter can move
        // it afterwards.
        centerX = width / 2
        centerY = height / 2
    }

    @JvmStatic
    fun setRasterCenter(x: Int, y: Int) {
        centerX = x
        centerY = y
    }

    @JvmStatic
    fun setLowQuality(low: Boolean) {
        lowQuality = low
    }

    @JvmStatic
    fun destroyRasterizer() {
        // Rows are not addressable until resetScanlineClip runs again.
        lineOffsets = null
    }
}
