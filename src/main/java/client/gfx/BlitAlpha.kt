/*
 * Copies rectangles of 0xRRGGBB int pixels from one flat array into another, and every routine
 * except blitFull treats a source value of 0 as transparent by skipping that destination pixel.
 * Offsets move by one per pixel, and after each row the step arguments add whatever gap separates
 * the end of one rectangle row from the start of the next in each buffer. The scaled variants
 * instead address the source with 16.16 fixed-point coordinates and a source row width. The alpha
 * variants mix each channel with weight alpha out of 256.
 */
package client.gfx

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object BlitAlpha {

    /**
     * Draws each non-zero source pixel as alpha/256 of itself plus (256 - alpha)/256 of the
     * destination pixel already there, while zero source pixels still advance both offsets.
     */
    @OriginalMember(owner = "client!h", name = "a", descriptor = "([I[IIIIIIII)V")
    public fun blitAlpha(
        @OriginalArg(0) dest: IntArray,
        @OriginalArg(1) src: IntArray,
        @OriginalArg(3) srcOff: Int,
        @OriginalArg(4) destOff: Int,
        @OriginalArg(5) width: Int,
        @OriginalArg(6) height: Int,
        @OriginalArg(7) destStep: Int,
        @OriginalArg(8) srcStep: Int,
        @OriginalArg(9) alpha: Int
    ) {
        var srcOff = srcOff
        var destOff = destOff
        val invAlpha = 256 - alpha

        // Both loops count up from a negative bound to -1, so they run height and width times, and
        // a zero or negative size draws nothing.
        for (y in -height..-1) {
            for (x in -width..-1) {
                val pixel = src[srcOff++]
                if (pixel == 0) {
                    destOff++
                } else {
                    val bg = dest[destOff]
                    // Red and blue are masked together and multiplied in one int, and because
                    // alpha + invAlpha is 256 each 16-bit lane peaks at 255 * 256 = 65280 for
                    // alpha from 0 to 256, so no carry reaches the neighbouring lane. The masks
                    // keep each lane's high byte and the shift by 8 brings it back, so with alpha
                    // 128, a source red of 200 over a destination red of 100 gives (25600 + 12800)
                    // >> 8 = 150.
                    dest[destOff++] = (((pixel and 16711935) * alpha + (bg and 16711935) * invAlpha) and -16711936) + (((pixel and 65280) * alpha + (bg and 65280) * invAlpha) and 16711680) shr 8
                }
            }
            // The steps are added only after width pixels, so for a rectangle inside a wider
            // buffer each step is that buffer's width minus the rectangle width.
            destOff += destStep
            srcOff += srcStep
        }
    }

    // Copies every non-zero source pixel, four per step with the remainder after.
    @OriginalMember(owner = "client!h", name = "a", descriptor = "([I[IIIIIIII)V")
    public fun blitOpaque(
        @OriginalArg(0) dest: IntArray,
        @OriginalArg(1) src: IntArray,
        @OriginalArg(3) srcOff: Int,
        @OriginalArg(4) destOff: Int,
        @OriginalArg(5) width: Int,
        @OriginalArg(6) height: Int,
        @OriginalArg(7) destStep: Int,
        @OriginalArg(8) srcStep: Int
    ) {
        var srcOff = srcOff
        var destOff = destOff
        // For width 10 the quad loop runs 2 times (8 pixels) and widthRem is -2, so the remainder
        // loop copies the last 2.
        val widthQuad = -(width shr 2)
        val widthRem = -(width and 3)
        for (y in -height..-1) {
            for (q in widthQuad..-1) {
                var pixel = src[srcOff++]
                if (pixel == 0) {
                    destOff++
                } else {
                    dest[destOff++] = pixel
                }
                pixel = src[srcOff++]
                if (pixel == 0) {
                    destOff++
                } else {
                    dest[destOff++] = pixel
                }
                pixel = src[srcOff++]
                if (pixel == 0) {
                    destOff++
                } else {
                    dest[destOff++] = pixel
                }
                pixel = src[srcOff++]
                if (pixel == 0) {
                    destOff++
                } else {
                    dest[destOff++] = pixel
                }
            }
            for (r in widthRem..-1) {
                val pixel = src[srcOff++]
                if (pixel == 0) {
                    destOff++
                } else {
                    dest[destOff++] = pixel
                }
            }
            destOff += destStep
            srcOff += srcStep
        }
    }

    /**
     * Copies a source pixel only when it is non-zero and the mask byte at the matching position is
     * 0, and any other value leaves the destination pixel unchanged. The mask has its own offset
     * and row step, advancing once per pixel alongside src and dest.
     */
    @OriginalMember(owner = "client!h", name = "a", descriptor = "([I[IIIIIIIIII[B)V")
    public fun blitMasked(
        @OriginalArg(0) dest: IntArray,
        @OriginalArg(1) src: IntArray,
        @OriginalArg(3) srcOff: Int,
        @OriginalArg(4) destOff: Int,
        @OriginalArg(5) maskOff: Int,
        @OriginalArg(6) width: Int,
        @OriginalArg(7) height: Int,
        @OriginalArg(8) destStep: Int,
        @OriginalArg(9) srcStep: Int,
        @OriginalArg(10) maskStep: Int,
        @OriginalArg(11) mask: ByteArray
    ) {
        var srcOff = srcOff
        var destOff = destOff
        var maskOff = maskOff
        val widthQuad = -(width shr 2)
        val widthRem = -(width and 3)
        for (q in -height..-1) {
            for (r in widthQuad..-1) {
                val t = src[srcOff++]
                // maskOff is advanced after each pixel whether or not it was copied, which keeps
                // it aligned with srcOff.
                if (t != 0 && mask[maskOff].toInt() == 0) {
                    dest[destOff++] = t
                } else {
                    destOff++
                }
                maskOff++
                val t1 = src[srcOff++]
                if (t1 != 0 && mask[maskOff].toInt() == 0) {
                    dest[destOff++] = t1
                } else {
                    destOff++
                }
                maskOff++
                val t2 = src[srcOff++]
                if (t2 != 0 && mask[maskOff].toInt() == 0) {
                    dest[destOff++] = t2
                } else {
                    destOff++
                }
                maskOff++
                val t3 = src[srcOff++]
                if (t3 != 0 && mask[maskOff].toInt() == 0) {
                    dest[destOff++] = t3
                } else {
                    destOff++
                }
                maskOff++
            }
            for (c in widthRem..-1) {
                val pixel = src[srcOff++]
                if (pixel != 0 && mask[maskOff].toInt() == 0) {
                    dest[destOff++] = pixel
                } else {
                    destOff++
                }
                maskOff++
            }
            destOff += destStep
            srcOff += srcStep
            maskOff += maskStep
        }
    }

    /**
     * Scales by nearest-neighbour sampling: srcX and srcY are 16.16 fixed point, and each
     * destination pixel reads src at (srcX >> 16) + (srcY >> 16) * srcWidth. With xStep 0x8000,
     * srcX runs 0, 0x8000, 0x10000, so source columns 0, 0, 1 are read and the image is stretched
     * to double width. Non-zero samples are blended exactly as in blitAlpha.
     */
    @OriginalMember(owner = "client!h", name = "a", descriptor = "([I[IIIIIIIIIIII)V")
    public fun blitScaledAlpha(
        @OriginalArg(0) dest: IntArray,
        @OriginalArg(1) src: IntArray,
        @OriginalArg(3) srcX: Int,
        @OriginalArg(4) srcY: Int,
        @OriginalArg(5) destOff: Int,
        @OriginalArg(6) destStep: Int,
        @OriginalArg(7) width: Int,
        @OriginalArg(8) height: Int,
        @OriginalArg(9) xStep: Int,
        @OriginalArg(10) yStep: Int,
        @OriginalArg(11) srcWidth: Int,
        @OriginalArg(12) alpha: Int
    ) {
        var srcX = srcX
        var srcY = srcY
        var destOff = destOff
        val invAlpha = 256 - alpha
        val srcXStart = srcX
        for (y in -height..-1) {
            // The source row start is computed once per row, because only srcX changes inside the
            // inner loop.
            val srcRow = (srcY shr 16) * srcWidth
            for (x in -width..-1) {
                val srcPixel = src[(srcX shr 16) + srcRow]
                if (srcPixel == 0) {
                    destOff++
                } else {
                    val destPixel = dest[destOff]
                    dest[destOff++] = (((srcPixel and 16711935) * alpha + (destPixel and 16711935) * invAlpha) and -16711936) + (((srcPixel and 65280) * alpha + (destPixel and 65280) * invAlpha) and 16711680) shr 8
                }
                srcX += xStep
            }
            srcY += yStep
            // srcX returns to its starting value so every row samples the same columns. The source
            // has no row step, since each read is addressed absolutely through srcWidth.
            srcX = srcXStart
            destOff += destStep
        }
    }

    /**
     * Writes each non-zero source pixel lightened to half its value plus 127 per channel, and
     * leaves destinations under zero source pixels untouched.
     */
    @OriginalMember(owner = "client!h", name = "a", descriptor = "([I[IIIIIIIIII)V")
    public fun blitGreyscale(
        @OriginalArg(0) dest: IntArray,
        @OriginalArg(1) src: IntArray,
        @OriginalArg(3) srcOff: Int,
        @OriginalArg(4) destOff: Int,
        @OriginalArg(5) width: Int,
        @OriginalArg(6) height: Int,
        @OriginalArg(7) destStep: Int,
        @OriginalArg(8) srcStep: Int
    ) {
        var srcOff = srcOff
        var destOff = destOff
        for (y in -height..-1) {
            for (x in -width..-1) {
                val srcPixel = src[srcOff++]
                if (srcPixel == 0) {
                    destOff++
                } else {
                    // Halve each channel and lift it by half of full intensity.
                    val rb = (srcPixel and 0xff00ff) * 128 and -16711936
                    // Green times 128 spans bits 15 to 22, and the mask drops bit 15, which after
                    // the shift by 8 floors the halving, as the red and blue mask does for those
                    // channels.
                    val g = (srcPixel and 0xff00) * 128 and 0xff0000
                    // ushr keeps the top byte clear, and adding 0x7f7f7f cannot carry because each
                    // halved channel is at most 127: a channel of 200 becomes 100 + 127 = 227, and
                    // 0 becomes 127.
                    dest[destOff++] = ((rb or g) ushr 8) + 8355711
                }
            }
            destOff += destStep
            srcOff += srcStep
        }
    }

    /**
     * Scales with the same 16.16 sampling as blitScaledAlpha, but copies each non-zero sample
     * unchanged instead of blending.
     */
    @OriginalMember(owner = "client!h", name = "a", descriptor = "([I[IIIIIIIIIII)V")
    public fun blitScaled(
        @OriginalArg(0) dest: IntArray,
        @OriginalArg(1) src: IntArray,
        @OriginalArg(3) srcX: Int,
        @OriginalArg(4) srcY: Int,
        @OriginalArg(5) destOff: Int,
        @OriginalArg(6) destStep: Int,
        @OriginalArg(7) width: Int,
        @OriginalArg(8) height: Int,
        @OriginalArg(9) xStep: Int,
        @OriginalArg(10) yStep: Int,
        @OriginalArg(11) srcWidth: Int
    ) {
        var srcX = srcX
        var srcY = srcY
        var destOff = destOff
        val xStart = srcX
        for (y in -height..-1) {
            val offset = (srcY shr 16) * srcWidth
            for (x in -width..-1) {
                val srcPixel = src[(srcX shr 16) + offset]
                if (srcPixel == 0) {
                    destOff++
                } else {
                    dest[destOff++] = srcPixel
                }
                srcX += xStep
            }
            srcY += yStep
            srcX = xStart
            destOff += destStep
        }
    }

    /**
     * Copies every pixel, zeros included, in groups of four, then copies the remainder of each row
     * one at a time.
     */
    @OriginalMember(owner = "client!h", name = "a", descriptor = "([I[IIIIIII)V")
    public fun blitFull(
        @OriginalArg(0) dest: IntArray,
        @OriginalArg(1) src: IntArray,
        @OriginalArg(2) srcOff: Int,
        @OriginalArg(3) destOff: Int,
        @OriginalArg(4) width: Int,
        @OriginalArg(5) height: Int,
        @OriginalArg(6) destStep: Int,
        @OriginalArg(7) srcStep: Int
    ) {
        var srcOff = srcOff
        var destOff = destOff
        for (y in -height..-1) {
            // The group loop stops with fewer than four pixels left: for width 10 starting at 0,
            // end is 7, groups copy 0 to 7, end becomes 10, and the single loop copies 8 and 9.
            // For width 3 no group runs and all 3 pixels are copied singly.
            var end = destOff + width - 3
            while (destOff < end) {
                dest[destOff++] = src[srcOff++]
                dest[destOff++] = src[srcOff++]
                dest[destOff++] = src[srcOff++]
                dest[destOff++] = src[srcOff++]
            }
            end += 3
            while (destOff < end) {
                dest[destOff++] = src[srcOff++]
            }
            destOff += destStep
            srcOff += srcStep
        }
    }
}
