package client.gfx

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The current 2-D render target: a packed 0xRRGGBB pixel array with its size and a clip rectangle
 * (left and top inclusive, right and bottom exclusive). Sprites, fonts and the primitives below
 * all draw into it.
 */
public object PixelRect {
    @JvmField
    public var pixels: IntArray? = null

    @JvmField
    public var targetWidth: Int = 0

    @JvmField
    public var targetHeight: Int = 0

    @JvmField
    public var clipLeft: Int = 0

    @JvmField
    public var clipTop: Int = 0

    @JvmField
    public var clipRight: Int = 0

    @JvmField
    public var clipBottom: Int = 0

    /** Makes [pixels] the target and resets the clip to the whole of it. */
    @JvmStatic
    public fun setTarget(pixels: IntArray?, width: Int, height: Int) {
        this.pixels = pixels
        targetWidth = width
        targetHeight = height
        resetClip()
    }

    @JvmStatic
    public fun resetClip() {
        clipLeft = 0
        clipTop = 0
        clipRight = targetWidth
        clipBottom = targetHeight
    }

    /** Sets the clip, limited to the target. */
    @JvmStatic
    public fun setClip(left: Int, top: Int, right: Int, bottom: Int) {
        // Only the outer edges are limited. A left past right gives an empty clip, which the fill
        // loops then skip.
        clipLeft = if (left < 0) 0 else left
        clipTop = if (top < 0) 0 else top
        clipRight = if (right > targetWidth) targetWidth else right
        clipBottom = if (bottom > targetHeight) targetHeight else bottom
    }

    /** Writes left, top, right, bottom into [out]. */
    @JvmStatic
    public fun saveClip(out: IntArray) {
        // [out] needs at least 4 entries. restoreClip reads the same layout back without limiting
        // it to the target.
        out[0] = clipLeft
        out[1] = clipTop
        out[2] = clipRight
        out[3] = clipBottom
    }

    @JvmStatic
    public fun restoreClip(bounds: IntArray) {
        clipLeft = bounds[0]
        clipTop = bounds[1]
        clipRight = bounds[2]
        clipBottom = bounds[3]
    }

    /** Zero-fills the whole target. */
    @JvmStatic
    public fun clear() {
        val dest = pixels ?: return
        // The array size also bounds the fill, so an array shorter than width * height is not
        // overrun.
        val end = minOf(dest.size, targetWidth * targetHeight)
        java.util.Arrays.fill(dest, 0, end, 0)
    }

    @JvmStatic
    public fun fillRect(x: Int, y: Int, w: Int, h: Int, rgb: Int) {
        val dest = pixels ?: return
        val x0 = maxOf(x, clipLeft)
        val y0 = maxOf(y, clipTop)
        val x1 = minOf(x + w, clipRight)
        val y1 = minOf(y + h, clipBottom)
        // Only the column range needs this test. An empty row range just skips the loop.
        if (x0 >= x1) {
            return
        }
        for (row in y0 until y1) {
            // The layout is row-major, so pixel (x, y) is at y * targetWidth + x.
            val start = row * targetWidth
            java.util.Arrays.fill(dest, start + x0, start + x1, rgb)
        }
    }

    /** Blends [rgb] over the rectangle; [alpha] runs 0 (unchanged) to 256 (solid). */
    @JvmStatic
    public fun fillRectAlpha(x: Int, y: Int, w: Int, h: Int, rgb: Int, alpha: Int) {
        val dest = pixels ?: return
        val x0 = maxOf(x, clipLeft)
        val y0 = maxOf(y, clipTop)
        val x1 = minOf(x + w, clipRight)
        val y1 = minOf(y + h, clipBottom)
        for (row in y0 until y1) {
            val start = row * targetWidth
            for (i in start + x0 until start + x1) {
                dest[i] = blend(rgb, dest[i], alpha)
            }
        }
    }

    /** A vertical gradient from [topRgb] on the first row to [bottomRgb] on the last. */
    @JvmStatic
    public fun fillGradientRect(x: Int, y: Int, w: Int, h: Int, topRgb: Int, bottomRgb: Int) {
        if (h <= 0) {
            return
        }
        for (row in 0 until h) {
            // t runs from 0 on the first row to 256 on the last, so the first row is pure topRgb.
            // For example, h = 3 gives t = 0, 128, 256. A single row takes t = 0, which also
            // avoids dividing by zero.
            val t = if (h == 1) 0 else row * 256 / (h - 1)
            fillRect(x, y + row, w, 1, blend(bottomRgb, topRgb, t))
        }
    }

    /** The outline of a rectangle, one pixel wide. */
    @JvmStatic
    public fun drawRect(x: Int, y: Int, w: Int, h: Int, rgb: Int) {
        drawHorizontalLine(x, y, w, rgb)
        // When h or w is 1, the two lines cover the same pixels and are filled twice.
        drawHorizontalLine(x, y + h - 1, w, rgb)
        drawVerticalLine(x, y, h, rgb)
        drawVerticalLine(x + w - 1, y, h, rgb)
    }

    @JvmStatic
    public fun drawHorizontalLine(x: Int, y: Int, len: Int, rgb: Int) {
        fillRect(x, y, len, 1, rgb)
    }

    @JvmStatic
    public fun drawVerticalLine(x: Int, y: Int, len: Int, rgb: Int) {
        fillRect(x, y, 1, len, rgb)
    }

    /** Drops the target array. */
    @JvmStatic
    public fun releaseTarget() {
        pixels = null
    }

    /** [src] over [dst] with weight [alpha] of 256, per channel. */
    @JvmStatic
    public fun blend(src: Int, dst: Int, alpha: Int): Int {
        // Red and blue are weighted in one multiply and green in another. The masks drop each
        // channel's 8 fractional bits before they can reach the next channel. Alpha 256 returns
        // src and 0 returns dst.
        val inv = 256 - alpha
        return ((((src and 0xff00ff) * alpha + (dst and 0xff00ff) * inv) and -0xff0100) +
            (((src and 0xff00) * alpha + (dst and 0xff00) * inv) and 0xff0000)) ushr 8
    }
}
