package client.gfx

import kotlin.jvm.JvmField

/**
 * A true-colour sprite: width by height packed 0xRRGGBB pixels in row-major order, where 0 is
 * transparent, placed at offsetX/offsetY inside an innerWidth by innerHeight frame. Draw calls
 * add the offsets and clip against [PixelRect].
 */
public class Pix32() : Pix2D() {
    @JvmField
    public var pixels: IntArray = IntArray(0)

    @JvmField
    public var width: Int = 0

    @JvmField
    public var height: Int = 0

    @JvmField
    public var offsetX: Int = 0

    @JvmField
    public var offsetY: Int = 0

    @JvmField
    public var innerWidth: Int = 0

    @JvmField
    public var innerHeight: Int = 0

    public constructor(width: Int, height: Int) : this() {
        // The pixels start at 0, so a new sprite is fully transparent under draw.
        this.pixels = IntArray(width * height)
        this.width = width
        this.height = height
        this.innerWidth = width
        this.innerHeight = height
    }

    /** Draws the non-zero pixels (colour 0 is transparent). */
    public fun draw(x: Int, y: Int) {
        blit(x, y, MODE_KEYED, 256)
    }

    /** Colour-keyed copy: pixels of value 0 leave the target unchanged. */
    public fun drawTransparent(x: Int, y: Int) {
        blit(x, y, MODE_KEYED, 256)
    }

    /** Copies every pixel, 0 included. */
    public fun drawOpaque(x: Int, y: Int) {
        blit(x, y, MODE_FULL, 256)
    }

    /** Blends the non-zero pixels over the target; [alpha] runs 0..256. */
    public fun drawAlpha(x: Int, y: Int, alpha: Int) {
        blit(x, y, MODE_ALPHA, alpha)
    }

    /** Draws the non-zero pixels lightened to grey. */
    public fun drawGreyscale(x: Int, y: Int) {
        blit(x, y, MODE_GREY, 256)
    }

    /** Draws the whole frame stretched to [w] by [h] at (x, y); colour 0 is transparent. */
    public fun drawScaled(x: Int, y: Int, w: Int, h: Int) {
        drawScaledAlpha(x, y, w, h, 256)
    }

    /** As [drawScaled], blended with [alpha] (0..256). */
    public fun drawScaledAlpha(x: Int, y: Int, w: Int, h: Int, alpha: Int) {
        if (w <= 0 || h <= 0 || this.width <= 0 || this.height <= 0) {
            return
        }
        val dest = PixelRect.pixels ?: return
        // A frame size of zero falls back to the stored box.
        val frameW = if (innerWidth > 0) innerWidth else this.width
        val frameH = if (innerHeight > 0) innerHeight else this.height
        // 16.16 steps through the source frame per destination pixel.
        val xStep = (frameW shl 16) / w
        // For example, a 32-wide frame drawn 64 wide gives xStep 0x8000, half a source pixel per
        // destination pixel.
        val yStep = (frameH shl 16) / h
        // The stored box sits inside the frame, so it is placed and sized in destination units.
        var drawX = x + (offsetX * w + frameW - 1) / frameW
        var drawY = y + (offsetY * h + frameH - 1) / frameH
        // Subtracting the offset makes srcX relative to the stored box. The truncated steps can
        // leave it slightly negative, hence the clamps below.
        var srcX = (drawX - x) * xStep - (offsetX shl 16)
        var srcY = (drawY - y) * yStep - (offsetY shl 16)
        if (srcX < 0) srcX = 0
        if (srcY < 0) srcY = 0
        // Counts the destination pixels needed to cover the rest of the stored box, rounded up.
        var drawW = ((this.width shl 16) - srcX + xStep - 1) / xStep
        var drawH = ((this.height shl 16) - srcY + yStep - 1) / yStep
        if (drawX < PixelRect.clipLeft) {
            val trim = PixelRect.clipLeft - drawX
            drawW -= trim
            drawX = PixelRect.clipLeft
            srcX += trim * xStep
        }
        if (drawY < PixelRect.clipTop) {
            val trim = PixelRect.clipTop - drawY
            drawH -= trim
            drawY = PixelRect.clipTop
            srcY += trim * yStep
        }
        if (drawX + drawW > PixelRect.clipRight) {
            drawW = PixelRect.clipRight - drawX
        }
        if (drawY + drawH > PixelRect.clipBottom) {
            drawH = PixelRect.clipBottom - drawY
        }
        // Guards against the last step rounding past the stored box.
        while (drawW > 0 && (srcX + (drawW - 1) * xStep) shr 16 >= this.width) drawW--
        while (drawH > 0 && (srcY + (drawH - 1) * yStep) shr 16 >= this.height) drawH--
        if (drawW <= 0 || drawH <= 0) {
            return
        }
        val destOff = drawX + drawY * PixelRect.targetWidth
        val destStep = PixelRect.targetWidth - drawW
        // Full alpha takes the unblended path.
        if (alpha >= 256) {
            BlitAlpha.blitScaled(dest, pixels, srcX, srcY, destOff, destStep, drawW, drawH, xStep, yStep, this.width)
        } else {
            BlitAlpha.blitScaledAlpha(dest, pixels, srcX, srcY, destOff, destStep, drawW, drawH, xStep, yStep, this.width, alpha)
        }
    }

    /** Sets every 0 pixel that has a non-zero 4-neighbour to [rgb]. */
    public fun outline(rgb: Int) {
        val w = this.width
        val h = this.height
        // Reads from a copy so pixels set in this pass do not spread the outline any further.
        val src = pixels.copyOf()
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = x + y * w
                if (src[i] != 0) {
                    continue
                }
                if ((x > 0 && src[i - 1] != 0) || (x < w - 1 && src[i + 1] != 0) ||
                    (y > 0 && src[i - w] != 0) || (y < h - 1 && src[i + w] != 0)
                ) {
                    pixels[i] = rgb
                }
            }
        }
    }

    /** Sets every 0 pixel whose up-left neighbour is non-zero to [rgb], a shadow to the down-right. */
    public fun drawShadow(rgb: Int) {
        val w = this.width
        // Walking from the bottom-right reads each up-left neighbour before it can change, so the
        // shadow is exactly one pixel deep. Row 0 and column 0 are skipped because they have no
        // up-left neighbour.
        for (y in this.height - 1 downTo 1) {
            val row = y * w
            for (x in w - 1 downTo 1) {
                if (pixels[x + row] == 0 && pixels[x - 1 + row - w] != 0) {
                    pixels[x + row] = rgb
                }
            }
        }
    }

    private fun blit(x: Int, y: Int, mode: Int, alpha: Int) {
        val dest = PixelRect.pixels ?: return
        var drawX = x + offsetX
        var drawY = y + offsetY
        var pixelIndex = drawX + drawY * PixelRect.targetWidth
        var srcIndex = 0
        var drawHeight = this.height
        var drawWidth = this.width
        // dstStep and srcStep are the skips after drawWidth pixels of each row. Clipping on either
        // side adds the trimmed columns to both.
        var dstStep = PixelRect.targetWidth - drawWidth
        var srcStep = 0
        if (drawY < PixelRect.clipTop) {
            val trim = PixelRect.clipTop - drawY
            drawHeight -= trim
            drawY = PixelRect.clipTop
            // Vertical clipping comes first, while drawWidth is still the full row length that
            // srcIndex must skip per row.
            srcIndex += trim * drawWidth
            pixelIndex += trim * PixelRect.targetWidth
        }
        if (drawY + drawHeight > PixelRect.clipBottom) {
            drawHeight -= drawY + drawHeight - PixelRect.clipBottom
        }
        if (drawX < PixelRect.clipLeft) {
            val trim = PixelRect.clipLeft - drawX
            drawWidth -= trim
            drawX = PixelRect.clipLeft
            srcIndex += trim
            pixelIndex += trim
            srcStep += trim
            dstStep += trim
        }
        if (drawX + drawWidth > PixelRect.clipRight) {
            val trim = drawX + drawWidth - PixelRect.clipRight
            drawWidth -= trim
            srcStep += trim
            dstStep += trim
        }
        // A sprite entirely outside the clip draws nothing.
        if (drawWidth <= 0 || drawHeight <= 0) {
            return
        }
        when (mode) {
            MODE_FULL -> BlitAlpha.blitFull(dest, pixels, srcIndex, pixelIndex, drawWidth, drawHeight, dstStep, srcStep)
            MODE_ALPHA -> BlitAlpha.blitAlpha(dest, pixels, srcIndex, pixelIndex, drawWidth, drawHeight, dstStep, srcStep, alpha)
            MODE_GREY -> BlitAlpha.blitGreyscale(dest, pixels, srcIndex, pixelIndex, drawWidth, drawHeight, dstStep, srcStep)
            else -> BlitAlpha.blitOpaque(dest, pixels, srcIndex, pixelIndex, drawWidth, drawHeight, dstStep, srcStep)
        }
    }

    private companion object {
        const val MODE_KEYED = 0
        const val MODE_FULL = 1
        const val MODE_ALPHA = 2
        const val MODE_GREY = 3
    }
}
