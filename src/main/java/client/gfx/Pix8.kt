/*
 * Holds an 8-bit sprite whose pixel bytes go to BlitIndexed together with a palette of packed
 * 0xRRGGBB ints. The pixel block is width by height and sits at offsetX, offsetY inside an
 * innerWidth by innerHeight frame. draw clips that block to the PixelRect clip bounds before
 * blitting, normalize pads it out to the whole frame, and adjustPalette tints the colours in
 * place.
 */
package client.gfx

import client.cache.Js5MasterIndexFile
import client.font.FontMetrics
import client.friends.ClanName
import client.login.LoginMessageLines

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!hb")
public class Pix8 : Pix2D() {
    /**
     * Row-major, width*height bytes; after normalize it covers the whole innerWidth*innerHeight
     * frame.
     */
    @JvmField
    @OriginalMember(owner = "client!hb", name = "O", descriptor = "[B")
    public var pixels: ByteArray = ByteArray(0)

    @JvmField
    @OriginalMember(owner = "client!hb", name = "P", descriptor = "I")
    public var offsetY: Int = 0

    @JvmField
    @OriginalMember(owner = "client!hb", name = "Q", descriptor = "[I")
    public var palette: IntArray = IntArray(0)

    @JvmField
    @OriginalMember(owner = "client!hb", name = "R", descriptor = "I")
    public var width: Int = 0

    @JvmField
    @OriginalMember(owner = "client!hb", name = "S", descriptor = "I")
    public var innerHeight: Int = 0

    @JvmField
    @OriginalMember(owner = "client!hb", name = "U", descriptor = "I")
    public var innerWidth: Int = 0

    @JvmField
    @OriginalMember(owner = "client!hb", name = "V", descriptor = "I")
    public var offsetX: Int = 0

    @JvmField
    @OriginalMember(owner = "client!hb", name = "X", descriptor = "I")
    public var height: Int = 0

    @OriginalMember(owner = "client!hb", name = "d", descriptor = "()V")
    public fun normalize() {
        // Already frame-sized, so there is nothing to pad. Otherwise every byte outside the copied
        // block stays 0.
        if (this.width == this.innerWidth && this.height == this.innerHeight) {
            return
        }

        val newPixels = ByteArray(this.innerWidth * this.innerHeight)
        var srcIndex = 0

        for (y in 0 until this.height) {
            for (x in 0 until this.width) {
                // Source (x, y) lands at (x+offsetX, y+offsetY): with offsetX 2, offsetY 1 and
                // innerWidth 10, source (0,0) goes to index 12.
                newPixels[x + this.offsetX + (y + this.offsetY) * this.innerWidth] = this.pixels[srcIndex]
                srcIndex++
            }
        }

        this.pixels = newPixels
        this.width = this.innerWidth
        this.height = this.innerHeight
        this.offsetX = 0
        this.offsetY = 0
    }

    @OriginalMember(owner = "client!hb", name = "b", descriptor = "(II)V")
    public fun draw(@OriginalArg(0) x: Int, @OriginalArg(1) y: Int) {
        var drawX = x
        var drawY = y
        drawX += this.offsetX
        drawY += this.offsetY
        var pixelIndex = drawX + drawY * PixelRect.targetWidth
        var srcIndex = 0
        var drawHeight = this.height
        var drawWidth = this.width
        // Gap in the target after each drawn row. Horizontal clipping widens it and rightSkip by
        // the same amount, so source and target rows stay aligned.
        var dstStep = PixelRect.targetWidth - drawWidth
        var rightSkip = 0

        var trim = 0
        // Must run before horizontal clipping, because skipped rows advance srcIndex by whole
        // unclipped source rows: trim 3 on a width-20 sprite skips 60 bytes.
        if (drawY < PixelRect.clipTop) {
            trim = PixelRect.clipTop - drawY
            drawHeight -= trim
            drawY = PixelRect.clipTop
            srcIndex += trim * drawWidth
            pixelIndex += trim * PixelRect.targetWidth
        }

        if (drawY + drawHeight > PixelRect.clipBottom) {
            drawHeight -= drawY + drawHeight - PixelRect.clipBottom
        }

        // A left trim of 3 moves both start indices 3 pixels right and adds 3 to each row gap,
        // because those pixels are skipped on every row.
        if (drawX < PixelRect.clipLeft) {
            trim = PixelRect.clipLeft - drawX
            drawWidth -= trim
            drawX = PixelRect.clipLeft
            srcIndex += trim
            pixelIndex += trim
            rightSkip += trim
            dstStep += trim
        }

        if (drawX + drawWidth > PixelRect.clipRight) {
            trim = drawX + drawWidth - PixelRect.clipRight
            drawWidth -= trim
            rightSkip += trim
            dstStep += trim
        }

        // A sprite lying wholly outside the clip area ends up with a zero or negative size and
        // draws nothing.
        if (drawWidth > 0 && drawHeight > 0) {
            BlitIndexed.blitIndexed(PixelRect.pixels!!, this.pixels, this.palette, srcIndex, pixelIndex, drawWidth, drawHeight, dstStep, rightSkip)
        }
    }

    @OriginalMember(owner = "client!hb", name = "b", descriptor = "(III)V")
    public fun adjustPalette(@OriginalArg(0) redDelta: Int, @OriginalArg(1) greenDelta: Int, @OriginalArg(2) blueDelta: Int) {
        val length = this.palette.size
        for (i in 0 until length) {
            // Each channel is shifted by its delta and clamped to 0..255: red 250 with redDelta 10
            // becomes 255, and with -300 it becomes 0.
            var r = this.palette[i] shr 16 and 0xFF
            r += redDelta
            if (r < 0) {
                r = 0
            } else if (r > 255) {
                r = 255
            }

            var g = this.palette[i] shr 8 and 0xFF
            g += greenDelta
            if (g < 0) {
                g = 0
            } else if (g > 255) {
                g = 255
            }

            var b = this.palette[i] and 0xFF
            b += blueDelta
            if (b < 0) {
                b = 0
            } else if (b > 255) {
                b = 255
            }

            // Repacks as 0xRRGGBB, dropping any bits above the red byte.
            this.palette[i] = (r shl 16) + (g shl 8) + b
        }
    }

    public companion object {
        @OriginalMember(owner = "client!nd", name = "a", descriptor = "(I)Lclient!hb;")
        public fun buildChatFontPix8(): Pix8 {
            // Takes entry 0 of each loader array, and clearSpriteDecodeState runs only after every value
            // has been read.
            val pix = Pix8()
            // The sprite holds the loader's palette array itself, not a copy, so adjustPalette on
            // this sprite changes that shared array.
            pix.palette = SpriteGroupLoader.fontPalette!!
            pix.offsetX = SpriteGroupLoader.spriteOffsetsX!![0]
            pix.pixels = SpriteGroupLoader.spriteGroupPixels!![0]!!
            // The frame size comes from atlas-wide values, while the block size and offsets come
            // from entry 0.
            pix.innerHeight = SpriteSetLoader.spriteAtlasHeight
            pix.innerWidth = Js5MasterIndexFile.spriteAtlasWidth
            pix.height = FontMetrics.spriteHeights!![0]
            pix.offsetY = LoginMessageLines.spriteOffsetsY!![0]
            pix.width = ClanName.spriteWidths!![0]
            SpriteGroupLoader.clearSpriteDecodeState()
            return pix
        }
    }
}
