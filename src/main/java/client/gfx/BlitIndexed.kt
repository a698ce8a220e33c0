/*
 * Expands 8-bit palette indices into int pixels, writing palette[index] for each non-zero source
 * byte and leaving the destination unchanged where the byte is 0. Each row takes width bytes in
 * groups of four and then the remainder, after which destStep and srcStep move both offsets to the
 * next row.
 */
package client.gfx

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object BlitIndexed {

    @OriginalMember(owner = "client!hb", name = "a", descriptor = "([I[B[IIIIIII)V")
    public fun blitIndexed(@OriginalArg(0) dest: IntArray, @OriginalArg(1) src: ByteArray, @OriginalArg(2) palette: IntArray, @OriginalArg(3) srcOff: Int, @OriginalArg(4) destOff: Int, @OriginalArg(5) width: Int, @OriginalArg(6) height: Int, @OriginalArg(7) destStep: Int, @OriginalArg(8) srcStep: Int) {
        var srcOffset = srcOff
        var dstOffset = destOff
        // widthQuad counts width / 4 groups and widthRem the width % 4 remaining pixels, both
        // negated for upward loops.
        var widthQuad = -(width shr 2)
        var widthRem = -(width and 3)

        for (v in -height..-1) {
            for (i in widthQuad..-1) {
                var pixel = src[srcOffset++]
                if (pixel.toInt() == 0) {
                    dstOffset++
                } else {
                    // Kotlin bytes are signed, so masking with 255 turns a byte of -1 into index
                    // 255, where the raw value would be a negative index and throw. Because zero
                    // bytes are skipped, palette entry 0 is never read.
                    dest[dstOffset++] = palette[pixel.toInt() and 255]
                }

                pixel = src[srcOffset++]
                if (pixel.toInt() == 0) {
                    dstOffset++
                } else {
                    dest[dstOffset++] = palette[pixel.toInt() and 255]
                }

                pixel = src[srcOffset++]
                if (pixel.toInt() == 0) {
                    dstOffset++
                } else {
                    dest[dstOffset++] = palette[pixel.toInt() and 255]
                }

                pixel = src[srcOffset++]
                if (pixel.toInt() == 0) {
                    dstOffset++
                } else {
                    dest[dstOffset++] = palette[pixel.toInt() and 255]
                }
            }

            for (z in widthRem..-1) {
                val pixel = src[srcOffset++]
                if (pixel.toInt() == 0) {
                    dstOffset++
                } else {
                    dest[dstOffset++] = palette[pixel.toInt() and 255]
                }
            }

            // The steps are added after the row's width pixels, so each step is that buffer's row
            // length minus width.
            dstOffset += destStep
            srcOffset += srcStep
        }
    }
}
