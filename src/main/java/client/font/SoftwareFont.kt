/*
 * Draws bitmap text into the PixelRect target and measures it. Every draw entry point goes through
 * drawLines, which resets the colour state from its arguments, splits the text at each `<br>`,
 * offsets each line by its measured width for alignment, and hands it to drawLine. drawLine walks
 * the bytes, turning tags into colour changes, icons or angle-bracket glyphs, and paints each
 * glyph mask through drawChar and drawMask. lineWidth parses tags with the same tagEnd rule and
 * gives tags the same widths as drawLine, so measured and drawn widths agree. fromSpriteState
 * builds a font from the shared sprite-decode state, so it must run right after that state is
 * filled.
 */
package client.font

import client.gfx.Pix8
import client.gfx.PixelRect
import client.i18n.JagString

import kotlin.jvm.JvmField

/**
 * A bitmap font of 256 glyphs indexed by CP1252 byte. Each glyph is a coverage mask
 * ([glyphWidths] by [glyphHeights] bytes, 0 = empty, 255 = solid) placed at
 * [glyphOffsetX]/[glyphOffsetY] inside a cell whose top lies [ascent] pixels above the baseline.
 *
 * Text may hold tags: `<col=rrggbb>` / `</col>` (colour), `<shad=rrggbb>` / `<shad>` / `</shad>`
 * (shadow colour), `<br>` (new line), `<lt>` / `<gt>` (the angle brackets) and `<img=n>` (icon n
 * of [FontProvider.modIcons]). Unknown tags are skipped.
 */
public class SoftwareFont(
    @JvmField public val glyphPixels: Array<ByteArray?>,
    @JvmField public val glyphWidths: IntArray,
    @JvmField public val glyphHeights: IntArray,
    @JvmField public val glyphOffsetX: IntArray,
    @JvmField public val glyphOffsetY: IntArray,
    @JvmField public val advances: IntArray,
    @JvmField public val ascent: Int,
    @JvmField public val descent: Int,
) {
    /** Distance between baselines of successive lines. */
    @JvmField
    public var lineHeight: Int = ascent + descent

    /**
     * Current glyph and shadow colours; tags change them mid-line and drawLines resets them at the
     * start of every draw, and a shadow of -1 means none.
     */
    private var color = 0
    private var shadowColor = -1
    /**
     * The colours passed to the draw call; `</col>` and `</shad>` return to these, and `<col=..>`
     * with bad hex falls back to baseColor.
     */
    private var baseColor = 0
    private var baseShadow = -1

    /** Left-aligned text with its baseline at [y]; [shadow] -1 draws no shadow. */
    public fun drawStringColored(text: JagString?, x: Int, y: Int, rgb: Int, shadow: Int) {
        // A shake of -1 makes jitter return 0, so every glyph stays on the baseline.
        drawLines(text, x, y, rgb, shadow, ALIGN_LEFT, -1)
    }

    /** As [drawStringColored]; kept as the plain name for callers that want it. */
    public fun drawString(text: JagString?, x: Int, y: Int, rgb: Int, shadow: Int) {
        drawLines(text, x, y, rgb, shadow, ALIGN_LEFT, -1)
    }

    /** Each line centred on [centerX]. */
    public fun drawStringCenter(text: JagString?, centerX: Int, y: Int, rgb: Int, shadow: Int) {
        drawLines(text, centerX, y, rgb, shadow, ALIGN_CENTER, -1)
    }

    /** Each line ending at [rightX]. */
    public fun drawStringRight(text: JagString?, rightX: Int, y: Int, rgb: Int, shadow: Int) {
        drawLines(text, rightX, y, rgb, shadow, ALIGN_RIGHT, -1)
    }

    /**
     * White text with a black shadow whose glyphs jump up or down by a pixel; the pattern depends
     * on [phase], so it changes whenever the caller's phase does.
     */
    public fun drawStringShaky(text: JagString, x: Int, y: Int, phase: Int) {
        // Shadow 0 is black; a phase of 0 or more turns on jitter, while a negative phase draws
        // plain text.
        drawLines(text, x, y, 0xFFFFFF, 0, ALIGN_LEFT, phase)
    }

    /** Width in pixels of the widest line, tags excluded. */
    public fun getStringWidth(text: JagString?): Int {
        if (text == null) {
            return 0
        }
        var widest = 0
        var start = 0
        while (true) {
            val end = lineEnd(text, start)
            val w = lineWidth(text, start, end)
            if (w > widest) {
                widest = w
            }
            if (end >= text.length) {
                break
            }
            start = end + BR_LENGTH
        }
        return widest
    }

    /** Number of lines, counting `<br>` breaks. */
    public fun getLineCount(text: JagString?): Int {
        if (text == null) {
            return 0
        }
        // A text ending in `<br>` counts an empty last line: "a<br>" gives 2.
        var count = 1
        var start = 0
        while (true) {
            val end = lineEnd(text, start)
            if (end >= text.length) {
                return count
            }
            count++
            start = end + BR_LENGTH
        }
    }

    private fun drawLines(text: JagString?, x: Int, y: Int, rgb: Int, shadow: Int, align: Int, shake: Int) {
        if (text == null || text.bytes == null || PixelRect.pixels == null) {
            return
        }
        // Colours are cut to 24 bits; a shadow of -1 stays -1 so drawChar skips the shadow pass.
        baseColor = rgb and 0xFFFFFF
        baseShadow = if (shadow == -1) -1 else shadow and 0xFFFFFF
        color = baseColor
        shadowColor = baseShadow
        var start = 0
        var lineY = y
        while (true) {
            val end = lineEnd(text, start)
            val lineX = when (align) {
                // Integer halving rounds toward zero: a 41-pixel line centred on x 100 starts at
                // 80.
                ALIGN_CENTER -> x - lineWidth(text, start, end) / 2
                ALIGN_RIGHT -> x - lineWidth(text, start, end)
                else -> x
            }
            drawLine(text, start, end, lineX, lineY, shake)
            if (end >= text.length) {
                break
            }
            start = end + BR_LENGTH
            // Each break lowers the baseline by lineHeight, which starts at ascent + descent but
            // is public and may be changed.
            lineY += lineHeight
        }
    }

    /** Index of the next `<br>` at or after [start], or the text length. */
    private fun lineEnd(text: JagString, start: Int): Int {
        val b = text.bytes ?: return text.length
        var i = start
        // Stops while four bytes are still left, so the four-byte check stays inside the text; the
        // match is exact and case-sensitive.
        while (i + BR_LENGTH <= text.length) {
            if (b[i] == '<'.code.toByte() && b[i + 1] == 'b'.code.toByte() && b[i + 2] == 'r'.code.toByte() && b[i + 3] == '>'.code.toByte()) {
                return i
            }
            i++
        }
        return text.length
    }

    private fun lineWidth(text: JagString, start: Int, end: Int): Int {
        val b = text.bytes ?: return 0
        var width = 0
        var i = start
        while (i < end) {
            val c = b[i].toInt() and 0xFF
            // A `<` with no closing `>` before the line end or another `<` is measured as a plain
            // glyph, which is how drawLine draws it.
            if (c == '<'.code) {
                val close = tagEnd(b, i, end)
                if (close != -1) {
                    // ISO-8859-1 maps each byte to one char, so tag text compares byte for byte.
                    val tag = String(b, i + 1, close - i - 1, Charsets.ISO_8859_1)
                    width += tagWidth(tag)
                    i = close + 1
                    continue
                }
            }
            width += advances[c]
            i++
        }
        return width
    }

    private fun drawLine(text: JagString, start: Int, end: Int, x: Int, y: Int, shake: Int) {
        val b = text.bytes ?: return
        var penX = x
        var i = start
        // Counts drawn glyphs only, so tags between glyphs do not shift the shake pattern.
        var glyphIndex = 0
        while (i < end) {
            var c = b[i].toInt() and 0xFF
            if (c == '<'.code) {
                val close = tagEnd(b, i, end)
                if (close != -1) {
                    val tag = String(b, i + 1, close - i - 1, Charsets.ISO_8859_1)
                    i = close + 1
                    when {
                        // `<lt>` and `<gt>` become glyphs here and are never taken as tags.
                        tag == "lt" -> c = '<'.code
                        tag == "gt" -> c = '>'.code
                        else -> {
                            // Style tags take no width; an icon returns its width so the pen moves
                            // past it.
                            penX += applyTag(tag, penX, y)
                            // Skips the i++ below because i already points past the tag.
                            continue
                        }
                    }
                    drawChar(c, penX, y + jitter(shake, glyphIndex))
                    penX += advances[c]
                    glyphIndex++
                    continue
                }
            }
            drawChar(c, penX, y + jitter(shake, glyphIndex))
            penX += advances[c]
            glyphIndex++
            i++
        }
    }

    /** Index of the `>` that closes the tag opened at [open], or -1 when there is none. */
    private fun tagEnd(b: ByteArray, open: Int, end: Int): Int {
        var j = open + 1
        while (j < end) {
            val c = b[j].toInt()
            if (c == '>'.code) {
                return j
            }
            // A second `<` before any `>` makes the first one literal, and the scan restarts from
            // the next byte.
            if (c == '<'.code) {
                return -1
            }
            j++
        }
        return -1
    }

    private fun tagWidth(tag: String): Int = when {
        tag == "lt" -> advances['<'.code]
        tag == "gt" -> advances['>'.code]
        tag.startsWith("img=") -> {
            val icon = icon(tag)
            // An icon takes the larger of its frame and stored widths, the same value applyTag
            // returns when it draws the icon.
            if (icon == null) 0 else icon.innerWidth.coerceAtLeast(icon.width)
        }
        else -> 0
    }

    /** Applies a style tag, or draws an icon; returns the horizontal advance it takes. */
    private fun applyTag(tag: String, x: Int, y: Int): Int {
        when {
            // `<col=zz>` with invalid hex reverts to the base colour, while `<shad=zz>` falls back
            // to black.
            tag.startsWith("col=") -> color = parseHex(tag.substring(4), baseColor)
            tag == "/col" -> color = baseColor
            tag.startsWith("shad=") -> shadowColor = parseHex(tag.substring(5), 0)
            // Bare `<shad>` turns on a black shadow; `</shad>` returns to the call's shadow, which
            // may be none.
            tag == "shad" -> shadowColor = 0
            tag == "/shad" -> shadowColor = baseShadow
            tag.startsWith("img=") -> {
                val icon = icon(tag) ?: return 0
                val h = if (icon.innerHeight > 0) icon.innerHeight else icon.height
                // The icon's bottom sits on the baseline lowered by the descent, capped at a
                // quarter of the icon height: a 16-pixel icon with descent 3 is passed y - 13.
                icon.draw(x, y - h + descent.coerceAtMost(h / 4))
                return icon.innerWidth.coerceAtLeast(icon.width)
            }
        }
        return 0
    }

    private fun icon(tag: String): Pix8? {
        // substring(4) skips "img="; a non-number or an index outside modIcons gives no icon, and
        // the tag then takes no width.
        val id = tag.substring(4).toIntOrNull() ?: return null
        val icons = FontProvider.modIcons ?: return null
        return if (id in icons.indices) icons[id] else null
    }

    /**
     * Keeps the low 24 bits, so "1ff0000" gives ff0000; text that is not hex gives the fallback.
     */
    private fun parseHex(s: String, fallback: Int): Int = s.toIntOrNull(16)?.and(0xFFFFFF) ?: fallback

    private fun jitter(shake: Int, glyphIndex: Int): Int {
        if (shake < 0) {
            return 0
        }
        // Hashes phase and glyph index with wrapping integer arithmetic; the sign bit is dropped
        // and the result modulo 3 minus 1 gives an offset of -1, 0 or +1 pixels.
        var h = shake * 0x27d4eb2d + glyphIndex * 0x165667b1
        h = h xor (h ushr 15)
        h *= 0x2c1b3c6d
        h = h xor (h ushr 12)
        return (h and 0x7fffffff) % 3 - 1
    }

    private fun drawChar(c: Int, x: Int, y: Int) {
        // A glyph with no mask or an empty size draws nothing but still advances the pen in
        // drawLine.
        val pixels = glyphPixels[c] ?: return
        val w = glyphWidths[c]
        val h = glyphHeights[c]
        if (w <= 0 || h <= 0) {
            return
        }
        val gx = x + glyphOffsetX[c]
        // Top of the glyph is baseline minus ascent plus its offset: ascent 10, offset 2 and
        // baseline 50 put it at 42.
        val gy = y - ascent + glyphOffsetY[c]
        // The shadow goes first, one pixel down and right, so the glyph is painted over it.
        if (shadowColor != -1) {
            drawMask(pixels, w, h, gx + 1, gy + 1, shadowColor)
        }
        drawMask(pixels, w, h, gx, gy, color)
    }

    private fun drawMask(mask: ByteArray, w: Int, h: Int, x: Int, y: Int, rgb: Int) {
        val dest = PixelRect.pixels ?: return
        val stride = PixelRect.targetWidth
        // Clips the mask rectangle to the PixelRect clip box; when it is empty the loops do not
        // run.
        val x0 = maxOf(x, PixelRect.clipLeft)
        val y0 = maxOf(y, PixelRect.clipTop)
        val x1 = minOf(x + w, PixelRect.clipRight)
        val y1 = minOf(y + h, PixelRect.clipBottom)
        for (py in y0 until y1) {
            // Starts at the mask row for py and skips the columns clipped off on the left.
            var src = (py - y) * w + (x0 - x)
            var dst = py * stride + x0
            for (px in x0 until x1) {
                val a = mask[src++].toInt() and 0xFF
                if (a != 0) {
                    // Coverage 255 writes the colour outright; lower coverage passes a+1 to blend,
                    // so coverage 127 gives weight 128.
                    dest[dst] = if (a == 255) rgb else PixelRect.blend(rgb, dest[dst], a + 1)
                }
                dst++
            }
        }
    }

    public companion object {
        private const val ALIGN_LEFT = 0
        private const val ALIGN_CENTER = 1
        private const val ALIGN_RIGHT = 2
        private const val BR_LENGTH = 4

        /**
         * Builds a font from the frames of a decoded sprite group (256 frames, the shared state
         * of SpriteGroupLoader) and its metrics file, then releases the shared state. The palette
         * brightness of each pixel is its coverage. Returns null for malformed metrics.
         */
        @JvmStatic
        public fun fromSpriteState(metrics: ByteArray): SoftwareFont? {
            val count = client.gfx.SpriteGroupLoader.spriteGroupCount
            try {
                // The metrics need a version byte, 256 advances, an ascent and a descent, 259
                // bytes in all, and the group needs a frame for every byte.
                if (metrics.size < 259 || count < 256) {
                    return null
                }
                val palette = client.gfx.SpriteGroupLoader.fontPalette!!
                val coverage = IntArray(palette.size)
                // Coverage of a palette index is its brightest channel; index 0 stays 0 and is
                // transparent.
                for (i in 1 until palette.size) {
                    val p = palette[i]
                    coverage[i] = maxOf(p shr 16 and 0xFF, p shr 8 and 0xFF, p and 0xFF)
                }
                val pixels = arrayOfNulls<ByteArray>(256)
                val widths = IntArray(256)
                val heights = IntArray(256)
                val offX = IntArray(256)
                val offY = IntArray(256)
                val advances = IntArray(256)
                for (c in 0 until 256) {
                    // Each frame's size and offsets come from the parallel arrays filled by the
                    // sprite decode, and its source pixels are palette indices.
                    widths[c] = client.friends.ClanName.spriteWidths!![c]
                    heights[c] = FontMetrics.spriteHeights!![c]
                    offX[c] = client.gfx.SpriteGroupLoader.spriteOffsetsX!![c]
                    offY[c] = client.login.LoginMessageLines.spriteOffsetsY!![c]
                    val src = client.gfx.SpriteGroupLoader.spriteGroupPixels!![c]!!
                    val mask = ByteArray(widths[c] * heights[c])
                    for (p in mask.indices) {
                        val idx = src[p].toInt() and 0xFF
                        // A non-zero index gets at least coverage 1, so a black palette entry is
                        // still blended faintly rather than skipped.
                        mask[p] = (if (idx == 0) 0 else coverage[idx].coerceAtLeast(1)).toByte()
                    }
                    pixels[c] = mask
                    // metrics[0] is the version byte, so the advance of byte c sits at 1 + c.
                    advances[c] = metrics[1 + c].toInt() and 0xFF
                }
                // Ascent and descent follow the 256 advances at 257 and 258.
                val ascent = metrics[257].toInt() and 0xFF
                val descent = metrics[258].toInt() and 0xFF
                return SoftwareFont(pixels, widths, heights, offX, offY, advances, ascent, descent)
            } finally {
                // Runs on every exit, the early null return and any exception included, so the
                // shared decode state does not outlive this call.
                client.gfx.SpriteGroupLoader.clearSpriteDecodeState()
            }
        }
    }
}
