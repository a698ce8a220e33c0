// STAND-IN: part of the stand-in host server used to run the client locally. It is not the
// game's real server; it encodes placeholder pictures in the client's sprite group format.
package server

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/** One frame: width x height pixels (0 = transparent, else 0xRRGGBB), drawn at x/y inside the max box. */
class SpriteFrame(val width: Int, val height: Int, val pixels: IntArray, val x: Int = 0, val y: Int = 0) {
    companion object {
        fun flat(w: Int, h: Int, rgb: Int): SpriteFrame = SpriteFrame(w, h, IntArray(w * h) { rgb or 0 })

        /** A vertical gradient from [top] to [bottom] in at most 64 bands (a small palette). */
        fun gradient(w: Int, h: Int, top: Int, bottom: Int): SpriteFrame {
            val p = IntArray(w * h)
            for (y in 0 until h) {
                val t = (y * 64 / h) / 63.0
                fun ch(sh: Int) = ((top shr sh and 0xFF) * (1 - t) + (bottom shr sh and 0xFF) * t).toInt()
                val rgb = (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
                p.fill(if (rgb == 0) 1 else rgb, y * w, y * w + w)
            }
            return SpriteFrame(w, h, p)
        }

        /** [base] with [text] drawn centred in [rgb] from a JDK font (no antialiasing: one colour). */
        fun withText(base: SpriteFrame, text: String, rgb: Int, size: Int, bold: Boolean = true): SpriteFrame {
            val img = BufferedImage(base.width, base.height, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
            g.font = Font(Font.SANS_SERIF, if (bold) Font.BOLD else Font.PLAIN, size)
            val fm = g.fontMetrics
            g.color = Color(rgb)
            g.drawString(text, (base.width - fm.stringWidth(text)) / 2, (base.height - fm.height) / 2 + fm.ascent)
            g.dispose()
            val p = base.pixels.copyOf()
            for (i in p.indices) if (img.getRGB(i % base.width, i / base.width) ushr 24 != 0) p[i] = rgb
            return SpriteFrame(base.width, base.height, p, base.x, base.y)
        }

        /** A filled box with a one-pixel border. */
        fun box(w: Int, h: Int, fill: Int, border: Int): SpriteFrame {
            val p = IntArray(w * h) { fill }
            for (i in 0 until w) { p[i] = border; p[(h - 1) * w + i] = border }
            for (j in 0 until h) { p[j * w] = border; p[j * w + w - 1] = border }
            return SpriteFrame(w, h, p)
        }
    }
}

object SpriteCodec {
    /**
     * A sprite group: per frame u8 flags (0: row-major, no alpha) and the palette indices; then
     * the palette (u24 each, index 0 = transparent is not stored); then u16 max width, u16 max
     * height, u8 stored palette count, n x offsets, n y offsets, n widths, n heights (u16 each);
     * then u16 frame count.
     */
    fun encode(frames: List<SpriteFrame>, maxW: Int = frames.maxOf { it.x + it.width }, maxH: Int = frames.maxOf { it.y + it.height }): ByteArray {
        val palette = LinkedHashMap<Int, Int>()
        val b = Buf()
        var lastRgb = -1
        var lastIdx = 0
        for (f in frames) {
            b.p1(0)
            for (rgb in f.pixels) {
                if (rgb == 0) { b.p1(0); continue }
                if (rgb == lastRgb) { b.p1(lastIdx); continue }
                // A stored colour 0 would read back as 1; pure black is kept as 1 to begin with.
                val c = if (rgb and 0xFFFFFF == 0) 1 else rgb and 0xFFFFFF
                var idx = palette[c]
                if (idx == null) {
                    idx = palette.size + 1
                    require(idx <= 255) { "sprite palette over 255 colours" }
                    palette[c] = idx
                }
                lastRgb = rgb
                lastIdx = idx
                b.p1(idx)
            }
        }
        for (c in palette.keys) b.p3(c)
        b.p2(maxW).p2(maxH).p1(palette.size)
        for (f in frames) b.p2(f.x)
        for (f in frames) b.p2(f.y)
        for (f in frames) b.p2(f.width)
        for (f in frames) b.p2(f.height)
        b.p2(frames.size)
        return b.toByteArray()
    }

    /**
     * 256 glyph frames drawn from a JDK font, each frame cropped to the glyph's ink, with its
     * offset from the pen x and from the top of the cell; a pixel's grey level is its coverage
     * (antialiased, so the palette holds grey levels). Also the per-character advances, the
     * ascent and the descent.
     */
    class Glyphs(val frames: List<SpriteFrame>, val advances: IntArray, val ascent: Int, val descent: Int)

    fun glyphs(family: String, style: Int, pixelSize: Int, antialias: Boolean = true): Glyphs {
        val font = Font(family, style, pixelSize)
        val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
        probe.font = font
        val fm = probe.fontMetrics
        val ascent = fm.ascent
        val descent = fm.descent
        val advances = IntArray(256)
        val frames = ArrayList<SpriteFrame>(256)
        val pad = pixelSize / 2
        val img = BufferedImage(fm.maxAdvance.coerceAtLeast(pixelSize * 2) + 2 * pad, ascent + descent + pad, BufferedImage.TYPE_INT_RGB)
        for (c in 0 until 256) {
            val ch = cp1252(c)
            val printable = c >= 32 && ch != '\u0000' && !Character.isISOControl(ch) && font.canDisplay(ch)
            advances[c] = if (printable) minOf(255, fm.charWidth(ch)) else 0
            if (!printable || ch == ' ' || c == 160) {
                frames.add(SpriteFrame(0, 0, IntArray(0)))
                continue
            }
            val g = img.createGraphics()
            g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                if (antialias) RenderingHints.VALUE_TEXT_ANTIALIAS_ON else RenderingHints.VALUE_TEXT_ANTIALIAS_OFF,
            )
            g.color = Color.BLACK
            g.fillRect(0, 0, img.width, img.height)
            g.color = Color.WHITE
            g.font = font
            g.drawString(ch.toString(), pad, ascent)
            g.dispose()
            // Levels below 48 are dropped, which keeps the palette small and the edges clean.
            fun level(x: Int, y: Int): Int { val v = img.getRGB(x, y) and 0xFF; return if (v < 48) 0 else v }
            var x0 = img.width; var y0 = img.height; var x1 = -1; var y1 = -1
            for (y in 0 until img.height) for (x in 0 until img.width) {
                if (level(x, y) != 0) {
                    if (x < x0) x0 = x
                    if (x > x1) x1 = x
                    if (y < y0) y0 = y
                    if (y > y1) y1 = y
                }
            }
            if (x1 < 0) { frames.add(SpriteFrame(0, 0, IntArray(0))); continue }
            // Offsets are stored unsigned: ink left of the pen (rare) is moved to the pen.
            if (x0 < pad) x0 = pad
            val fw = x1 - x0 + 1
            val fh = y1 - y0 + 1
            val px = IntArray(fw * fh) { i ->
                val v = level(x0 + i % fw, y0 + i / fw)
                if (v == 0) 0 else (v shl 16) or (v shl 8) or v
            }
            frames.add(SpriteFrame(fw, fh, px, x0 - pad, y0))
        }
        probe.dispose()
        return Glyphs(frames, advances, ascent, descent)
    }

    private val CP1252_HIGH = "\u20AC\u0000\u201A\u0192\u201E\u2026\u2020\u2021\u02C6\u2030\u0160\u2039\u0152\u0000\u017D\u0000" +
        "\u0000\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u02DC\u2122\u0161\u203A\u0153\u0000\u017E\u0178"

    fun cp1252(c: Int): Char = if (c in 128..159) CP1252_HIGH[c - 128] else c.toChar()
}
