// STAND-IN: the placeholder cache content served by the stand-in host server. Nothing here comes
// from the game's real cache: fonts are drawn from a JDK font, art is flat placeholder boxes, and
// configs, interfaces and maps are the plainest content the client's decoders accept.
package server

import java.awt.Font

object CacheBuilder {
    private lateinit var arch: Array<Js5Archive>

    fun build(): List<Js5Archive> {
        arch = Array(16) { Js5Archive(it) }
        fonts()
        sprites()
        huffman()
        return arch.toList()
    }

    // ---------------------------------------------------------------- sprites (archive 8)

    private fun sprite(name: String, frames: List<SpriteFrame>, maxW: Int? = null, maxH: Int? = null): Int {
        val a = arch[8]
        val id = a.nextGroupId()
        val data = SpriteCodec.encode(frames, maxW ?: frames.maxOf { it.x + it.width }, maxH ?: frames.maxOf { it.y + it.height })
        a.group(id, name).file(0, data, "")
        return id
    }

    private fun boxes(name: String, count: Int, w: Int, h: Int, fill: Int, border: Int) =
        sprite(name, List(count) { SpriteFrame.box(w, h, fill, border) })

    private fun sprites() {
        // Title / login screen.
        sprite("title", listOf(SpriteFrame.gradient(765, 503, 0x101828, 0x302818)))
        sprite("logo", listOf(SpriteFrame.withText(SpriteFrame.box(360, 70, 0x2A2418, 0xC0A050), "STAND-IN SERVER", 0xE0C060, 30)))
        boxes("titlebox", 1, 360, 200, 0x202020, 0x808080)
        boxes("titlebutton", 1, 147, 41, 0x404040, 0xA0A0A0)
        boxes("title_mute", 2, 40, 40, 0x404040, 0xA0A0A0)
        boxes("runes", 12, 32, 32, 0x303030, 0x606060)
        // World selector: cell backs (free, members), flags, sort arrows, stars, button.
        sprite("sl_back", listOf(SpriteFrame.box(88, 19, 0x5A5A5A, 0x9A9A9A), SpriteFrame.box(88, 19, 0x6A5A2A, 0xBAA060)))
        boxes("sl_flags", 16, 30, 15, 0x3050A0, 0xE0E0E0)
        sprite("sl_arrows", listOf(
            SpriteFrame.box(15, 15, 0x505050, 0xA0A0A0), SpriteFrame.box(15, 15, 0x505050, 0xA0A0A0),
            SpriteFrame.box(15, 15, 0x909030, 0xFFFF60), SpriteFrame.box(15, 15, 0x909030, 0xFFFF60),
        ))
        sprite("sl_stars", listOf(SpriteFrame.box(10, 10, 0x808080, 0xFFFFFF), SpriteFrame.box(10, 10, 0xC0A020, 0xFFFF60)))
        boxes("sl_button", 1, 100, 30, 0x404040, 0xA0A0A0)
        // In-game frame and minimap.
        boxes("mapback", 1, 172, 156, 0x000000, 0x404040)
        boxes("compass", 1, 33, 33, 0x806040, 0xC0A080)
        boxes("mapedge", 1, 172, 156, 0x303030, 0x606060)
        boxes("mapdots", 6, 4, 4, 0xFFFF00, 0xFFFF00)
        boxes("mapfunction", 64, 15, 15, 0x40A040, 0x206020)
        boxes("mapscene", 64, 8, 8, 0x808080, 0x404040)
        boxes("mapmarker", 2, 15, 15, 0xFF0000, 0x800000)
        boxes("mod_icons", 2, 12, 12, 0xC0C0C0, 0x606060)
        boxes("hitmarks", 4, 24, 24, 0xC00000, 0x600000)
        boxes("headicons_hint", 2, 20, 20, 0xFFFF00, 0x808000)
        boxes("headicons_pk", 8, 30, 30, 0xC0C0C0, 0x606060)
        boxes("headicons_prayer", 8, 30, 30, 0xC0C0C0, 0x606060)
        boxes("cross", 8, 16, 16, 0xFFFF00, 0xFF0000)
        boxes("scrollbar", 2, 16, 16, 0x4A4A4A, 0x7A7A7A)
    }

    // ---------------------------------------------------------- fonts (archives 8 and 13)

    /**
     * A font named N is sprite group N (256 glyph frames) plus group N of the font-metrics archive:
     * u8 version 0, 256 u8 advances, u8 ascent, u8 descent.
     */
    private fun font(name: String, style: Int, size: Int) {
        val g = SpriteCodec.glyphs(Font.SANS_SERIF, style, size)
        sprite(name, g.frames, g.advances.maxOrNull()!! + size, g.ascent + g.descent)
        val m = Buf().p1(0)
        for (a in g.advances) m.p1(a)
        m.p1(g.ascent).p1(g.descent)
        val ma = arch[13]
        ma.group(ma.nextGroupId(), name).file(0, m.toByteArray(), "")
    }

    private fun fonts() {
        font("p11_full", Font.PLAIN, 11)
        font("p12_full", Font.PLAIN, 12)
        font("b12_full", Font.BOLD, 12)
        font("q8_full", Font.PLAIN, 16)
    }

    // ------------------------------------------------------------------ huffman (archive 10)

    /** The chat huffman table: a code length per byte value; all 8 bits is the plainest full code. */
    private fun huffman() {
        arch[10].group(0, "huffman").file(0, ByteArray(256) { 8 }, "")
    }
}
