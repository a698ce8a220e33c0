// STAND-IN: the placeholder cache content served by the stand-in host server. Nothing here comes
// from the game's real cache: fonts are drawn from a JDK font, art is flat placeholder boxes, and
// configs, interfaces and maps are the plainest content the client's decoders accept.
package server

import java.awt.Font

object CacheBuilder {
    /** The interface group the stand-in opens as the main game frame. */
    const val MAIN_INTERFACE = 1

    private lateinit var arch: Array<Js5Archive>

    fun build(): List<Js5Archive> {
        arch = Array(16) { Js5Archive(it) }
        fonts()
        sprites()
        huffman()
        models()
        configs()
        AnimContent.build(arch)
        maps()
        interfaces()
        scripts()
        sounds()
        music()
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
        boxes("sl_flags", 16, 20, 15, 0x3050A0, 0xE0E0E0)
        sprite("sl_arrows", listOf(
            SpriteFrame.box(15, 15, 0x505050, 0xA0A0A0), SpriteFrame.box(15, 15, 0x505050, 0xA0A0A0),
            SpriteFrame.box(15, 15, 0x909030, 0xFFFF60), SpriteFrame.box(15, 15, 0x909030, 0xFFFF60),
        ))
        sprite("sl_stars", listOf(SpriteFrame.box(10, 10, 0x808080, 0xFFFFFF), SpriteFrame.box(10, 10, 0xC0A020, 0xFFFF60)))
        boxes("sl_button", 1, 100, 30, 0x404040, 0xA0A0A0)
        // In-game frame and minimap.
        sprite("mapback", listOf(mapback()))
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

    /**
     * The minimap's 172x156 frame: its zero (transparent) pixels are where the map shows, an oval
     * in the map area (columns 25..171, rows 5..155), and a circle for the compass in the corner.
     */
    private fun mapback(): SpriteFrame {
        val w = 172
        val h = 156
        return SpriteFrame(w, h, IntArray(w * h) { i ->
            val x = i % w
            val y = i / w
            val map = (x - 98) * (x - 98) * 74 * 74 + (y - 80) * (y - 80) * 72 * 72 <= 72 * 72 * 74 * 74
            val compass = (x - 16) * (x - 16) + (y - 16) * (y - 16) <= 16 * 16
            if (map || compass) 0 else 0x3E3529
        })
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
    }

    // ------------------------------------------------------------------ huffman (archive 10)

    /** The chat huffman table: a code length per byte value; all 8 bits is the plainest full code. */
    private fun huffman() {
        arch[10].group(0, "huffman").file(0, ByteArray(256) { 8 }, "")
    }

    // ------------------------------------------------------------------- models (archive 7)

    const val MODEL_FIGURE = 0
    const val MODEL_CRATE = 1
    const val MODEL_ITEM = 2

    /** HSL16 colour: hue 6 bits, saturation 3 bits, lightness 7 bits. */
    private fun hsl(h: Int, s: Int, l: Int): Int = (h shl 10) or (s shl 7) or l

    /**
     * A box model: u16 vertex count, u16 face count, u8 flags 0; s16 x/y/z per vertex (y down,
     * the base at y 0); u16 a/b/c per face; u16 HSL colour per face (the top a lighter shade).
     */
    private fun box(halfX: Int, height: Int, halfZ: Int, colour: Int, top: Int): ByteArray {
        val b = Buf()
        b.p2(8).p2(12).p1(0)
        for (i in 0 until 8) {
            val x = if (i and 1 != 0) halfX else -halfX
            val y = if (i and 2 != 0) -height else 0
            val z = if (i and 4 != 0) halfZ else -halfZ
            b.p2(x).p2(y).p2(z)
        }
        // Corners: bit 0 = +x, bit 1 = up, bit 2 = +z. Two triangles per side.
        val faces = intArrayOf(
            0, 1, 3, 0, 3, 2, // -z
            4, 6, 7, 4, 7, 5, // +z
            0, 2, 6, 0, 6, 4, // -x
            1, 5, 7, 1, 7, 3, // +x
            2, 3, 7, 2, 7, 6, // top
            0, 4, 5, 0, 5, 1, // bottom
        )
        for (f in faces) b.p2(f)
        for (i in 0 until 12) b.p2(if (i == 8 || i == 9) top else colour)
        return b.toByteArray()
    }

    private fun models() {
        val a = arch[7]
        a.put(MODEL_FIGURE, box(40, 200, 30, hsl(40, 5, 60), hsl(40, 5, 80)))
        a.put(MODEL_CRATE, box(60, 120, 60, hsl(7, 4, 45), hsl(7, 4, 65)))
        a.put(MODEL_ITEM, box(30, 30, 30, hsl(10, 6, 70), hsl(10, 6, 90)))
    }

    // ------------------------------------------------------------------- configs (archive 2)

    /** Puts type [id] (file) into config group [group]. */
    private fun config(group: Int, id: Int, data: ByteArray) {
        arch[2].group(group).file(id, data)
    }

    private fun configs() {
        // Group 1, underlays: u8 1 + u24 RGB, then 0. 0 grass, 1 sand.
        config(1, 0, Buf().p1(1).p3(0x3C8A30).p1(0).toByteArray())
        config(1, 1, Buf().p1(1).p3(0xC8B070).p1(0).toByteArray())
        // Group 4, overlays: u8 1 + u24 RGB, then 0. 0 the road.
        config(4, 0, Buf().p1(1).p3(0x7A6448).p1(0).toByteArray())
        // Group 6, locs: 0 a crate (opcode 1: one model for shape 10; 2 name; 30/31 options 1/2).
        config(6, 0, Buf().p1(1).p1(1).p2(MODEL_CRATE).p1(10).p1(2).pstr("Crate").p1(30).pstr("Search").p1(31).pstr("Kick").p1(0).toByteArray())
        // Group 9, npcs 0..2: opcode 1 one model, 2 name, 12 size 1, 30..32 options 1..3.
        val npcs = listOf("Guard" to listOf("Talk-to", "Attack"), "Man" to listOf("Talk-to", "Follow", "Trade"), "Woman" to listOf("Talk-to"))
        npcs.forEachIndexed { id, (name, ops) ->
            val b = Buf().p1(1).p1(1).p2(MODEL_FIGURE).p1(2).pstr(name).p1(12).p1(1)
            ops.forEachIndexed { i, op -> b.p1(30 + i).pstr(op) }
            config(9, id, b.p1(0).toByteArray())
        }
        // Group 10, objs 0..2: 1 model, 2 name, 4 zoom, 11 stackable, 12 cost, 32 ground op 3, 35/39 inventory ops 1/5.
        val objs = listOf("Stand-in coins" to true, "Stand-in box" to false, "Placeholder" to false)
        objs.forEachIndexed { id, (name, stack) ->
            val b = Buf().p1(1).p2(MODEL_ITEM).p1(2).pstr(name).p1(4).p2(1200)
            if (stack) b.p1(11)
            b.p1(12).p4(id + 1).p1(32).pstr("Take").p1(35).pstr("Use").p1(39).pstr("Drop").p1(0)
            config(10, id, b.toByteArray())
        }
    }

    // --------------------------------------------------------------------- maps (archive 5)

    private const val LOC_CRATE = 0

    /**
     * Terrain "mX_Z": per plane, x, z a tile record (u8 ops: 1 + u8 height ends it; 2..49 +
     * u8 overlay; 82.. underlay op-81; 0 ends with a generated height). Plane 0 is flat grass
     * with a grey road cross through the spawn and a sand square around it; planes 1..3 empty.
     * Locs "lX_Z": smart id deltas, smart position deltas (plane<<12 | x<<6 | z), u8 type<<2|rot.
     */
    private fun maps() {
        val a = arch[5]
        a.named = true
        for (mx in 48..51) for (mz in 48..51) {
            val t = Buf(40000)
            for (plane in 0 until 4) for (x in 0 until 64) for (z in 0 until 64) {
                if (plane != 0) { t.p1(0); continue }
                val wx = mx * 64 + x
                val wz = mz * 64 + z
                val road = (wx in Protocol.SPAWN_X - 1..Protocol.SPAWN_X + 1 || wz in Protocol.SPAWN_Z - 1..Protocol.SPAWN_Z + 1) &&
                    wx in Protocol.SPAWN_X - 40..Protocol.SPAWN_X + 40 && wz in Protocol.SPAWN_Z - 40..Protocol.SPAWN_Z + 40
                val sand = wx in Protocol.SPAWN_X - 6..Protocol.SPAWN_X + 6 && wz in Protocol.SPAWN_Z - 6..Protocol.SPAWN_Z + 6
                if (road) t.p1(2).p1(1)
                t.p1(81 + if (sand) 2 else 1)
                t.p1(1).p1(0)
            }
            a.group(a.nextGroupId(), "m${mx}_$mz").file(0, t.toByteArray(), "")

            val l = Buf()
            val crates = ArrayList<Int>()
            for ((dx, dz) in listOf(5 to 5, 5 to -5, -5 to 5, -5 to -5, 8 to 0, -8 to 2)) {
                val wx = Protocol.SPAWN_X + dx
                val wz = Protocol.SPAWN_Z + dz
                if (wx shr 6 == mx && wz shr 6 == mz) crates.add(((wx and 63) shl 6) or (wz and 63))
            }
            if (crates.isNotEmpty()) {
                l.psmart(LOC_CRATE + 1)
                var prev = 0
                for (pos in crates.sorted()) {
                    l.psmart(pos - prev + 1)
                    prev = pos
                    l.p1((10 shl 2) or 0)
                }
                l.psmart(0)
            }
            l.psmart(0)
            a.group(a.nextGroupId(), "l${mx}_$mz").file(0, l.toByteArray(), "")
        }
    }

    // ---------------------------------------------------------------- interfaces (archive 3)

    /** One component (a file of an interface group), in the layout IfType.decodeStatic/decodeDynamic read. */
    private class Component(
        val type: Int,
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val parent: Int = 0xFFFF,
        val scrollHeight: Int = 0,
        val contentType: Int = 0,
        val colour: Int = 0,
        val overColour: Int = -1,
        val filled: Boolean = false,
        val transparency: Int = 0,
        val font: Int = -1,
        val align: Int = 0,
        val shadowed: Boolean = false,
        val text: String = "",
        val overText: String = "",
        val sprite: Int = -1,
        val ops: List<String> = emptyList(),
        val targetVerb: String = "",
        val invId: Int = 0xFFFF,
        val buttonType: Int = 0,
        val onClickScript: Int = -1,
        val onLoadScript: Int = -1,
    ) {
        fun encode(): ByteArray {
            val dynamic = onClickScript >= 0 || onLoadScript >= 0
            val b = Buf()
            if (dynamic) b.p1(0xFF)
            b.p1(type).p2(contentType).p2(x).p2(y).p2(width).p2(height).p2(parent)
            b.p1(0).p2(0).p2(scrollHeight)
            b.p4(colour).p4(overColour).p1(if (filled) 1 else 0).p1(transparency)
            b.p2(font).p1(align).p1(if (shadowed) 1 else 0)
            b.pstr(text).pstr(overText)
            b.p4(sprite).p4(-1).p2(-1).p4(0)
            b.p1(ops.size)
            for (o in ops) b.pstr(o)
            b.pstr(targetVerb)
            // An inventory: width x height slots, u8 padding x, u8 padding y, u16 inventory id.
            if (type == 2) b.p1(10).p1(4).p2(invId)
            if (dynamic) {
                // Hooks: kind (0 load, 4 click), one int argument: the script id.
                val hooks = listOf(0 to onLoadScript, 4 to onClickScript).filter { it.second >= 0 }
                b.p1(hooks.size)
                for ((kind, script) in hooks) b.p1(kind).p1(1).p1(0).p4(script)
            } else {
                b.p1(buttonType).p1(0).p1(0)
            }
            return b.toByteArray()
        }
    }

    /**
     * Interface [MAIN_INTERFACE], the game frame (765x503): a background, the game view
     * (content type 1, component 1), the minimap (2), the chat box (3) on a parchment box, a side
     * panel (component 5, taller inside than its box, so it scrolls) with a title, a line of
     * text and a button whose click hook runs client script 0, and a bar of social buttons
     * (content types 201..205), and an empty layer (component 18) over the game view for
     * INSTALL_INTERFACE_OVERLAY; in the side panel a target-verb button (component 19: "Cast" on a
     * target), a 4x2 inventory (component 20) showing inventory [INVENTORY] and a last line
     * below the panel's box (21); interface
     * [OVERLAY_INTERFACE] is a small box to put there, whose title's load hook runs script 0.
     */
    private fun interfaces() {
        val panel = 5
        val bar = 12
        val main = listOf(
            Component(3, 0, 0, 765, 503, colour = 0x3E3529, filled = true),
            Component(0, 4, 4, 512, 334, contentType = 1),
            Component(0, 563, 8, 176, 156, contentType = 2),
            Component(3, 7, 345, 506, 126, colour = 0xC8B890, filled = true),
            Component(0, 7, 345, 506, 126, contentType = 3, colour = 0x000000, font = 1),
            Component(0, 553, 190, 204, 276, scrollHeight = 330),
            Component(3, 0, 0, 204, 330, parent = panel, colour = 0x2A2418, filled = true),
            Component(4, 0, 4, 204, 20, parent = panel, colour = 0xFF981F, font = 2, align = 1, shadowed = true, text = "Stand-in world"),
            Component(4, 8, 30, 188, 60, parent = panel, colour = 0xFFFFFF, font = 0, align = 1,
                text = "Placeholder content from the<br>stand-in server. Type ::hello<br>in the chat to talk to it."),
            Component(3, 32, 110, 140, 30, parent = panel, colour = 0x4A4030, overColour = 0x6A5A40, filled = true),
            Component(4, 32, 110, 140, 30, parent = panel, colour = 0xFFFF00, overColour = 0xFFFFFF, font = 2, align = 1,
                shadowed = true, text = "Click me", onClickScript = 0),
            Component(4, 8, 150, 188, 20, parent = panel, colour = 0xC0C0C0, font = 1, align = 1, text = "Options", ops = listOf("Look at", "Read")),
            Component(0, 0, 478, 765, 25),
            Component(4, 10, 0, 140, 25, parent = bar, contentType = 201, colour = 0xFFFFFF, overColour = 0xFFFF00, font = 1, text = "Add friend"),
            Component(4, 160, 0, 140, 25, parent = bar, contentType = 202, colour = 0xFFFFFF, overColour = 0xFFFF00, font = 1, text = "Delete friend"),
            Component(4, 310, 0, 140, 25, parent = bar, contentType = 203, colour = 0xFFFFFF, overColour = 0xFFFF00, font = 1, text = "Add ignore"),
            Component(4, 460, 0, 140, 25, parent = bar, contentType = 204, colour = 0xFFFFFF, overColour = 0xFFFF00, font = 1, text = "Delete ignore"),
            Component(4, 610, 0, 140, 25, parent = bar, contentType = 205, colour = 0xFFFFFF, overColour = 0xFFFF00, font = 1, text = "Message"),
            // An empty layer over the game view that hosts a sub-interface (uid 1 << 16 | 18).
            Component(0, 110, 117, 300, 100),
            Component(4, 8, 174, 188, 20, parent = panel, colour = 0x80FF80, overColour = 0xFFFFFF, font = 1, align = 1,
                text = "Stand-in spell", targetVerb = "Cast", buttonType = 2),
            Component(2, 18, 200, 4, 2, parent = panel, invId = INVENTORY),
            Component(4, 8, 300, 188, 20, parent = panel, colour = 0xC0C0C0, font = 1, align = 1, text = "The panel scrolls with the wheel"),
        )
        val g = arch[3].group(MAIN_INTERFACE)
        main.forEachIndexed { i, c -> g.file(i, c.encode()) }

        val box = listOf(
            Component(3, 0, 0, 300, 100, colour = 0x000000, filled = true, transparency = 64),
            Component(4, 0, 0, 300, 70, colour = 0xFFFF00, font = 2, align = 1, shadowed = true, text = "A stand-in overlay interface",
                onLoadScript = 0),
            Component(4, 0, 70, 300, 25, colour = 0xFFFFFF, overColour = 0xFF0000, font = 1, align = 1, text = "Close", buttonType = 3),
        )
        val g2 = arch[3].group(OVERLAY_INTERFACE)
        box.forEachIndexed { i, c -> g2.file(i, c.encode()) }
    }

    const val OVERLAY_INTERFACE = 2

    /** The inventory id the main interface's inventory component shows (UPDATE_INVENTORY). */
    const val INVENTORY = 93

    // ------------------------------------------------------------ client scripts (archive 12)

    /**
     * Script 0 (the main interface's button click, the overlay title's load), shows the coins in
     * the inventory on the hooked component: s32 instruction count, u16 int
     * locals, u16 string locals, u16 int args, u16 string args; per instruction u16 opcode and an
     * s32 operand (a string for opcode 3).
     */
    private fun scripts() {
        val ins = Buf()
        var n = 0
        fun op(code: Int, operand: Int = 0) { ins.p2(code).p4(operand); n++ }
        fun str(text: String) { ins.p2(3).pstr(text); n++ }
        str("Coins held: ")
        op(0, INVENTORY)  // push_int: the inventory
        op(0, 0)          // push_int: obj 0, the coins
        op(3303)          // inv_total
        op(4100)          // append_num
        op(1300, 0)       // cc_settext on the hooked component
        str("The button ran client script 0 from the stand-in cache.")
        op(3100)          // mes
        op(21)            // return
        arch[12].put(0, Buf().p4(n).p2(0).p2(0).p2(0).p2(0).pbytes(ins.toByteArray()).toByteArray())
    }

    // ------------------------------------------------------------- synth sounds (archive 4)

    /** An envelope: u8 point count, per point u16 position, u16 value. */
    private fun Buf.envelope(vararg points: Int): Buf {
        p1(points.size / 2)
        for (v in points) p2(v)
        return this
    }

    /**
     * Sound effects, group = sound id: u8 tone count; per tone u8 waveform, u16 delay ms, u16
     * duration ms, u16 min and max pitch Hz, pitch envelope, u8 volume, volume envelope; then
     * u16 loop start and end ms. 0 a short blip, 1 a two-note chime, 2 a noise burst.
     */
    private fun sounds() {
        val a = arch[4]
        a.put(0, Buf().p1(1)
            .p1(2).p2(0).p2(120).p2(880).p2(880).envelope().p1(80).envelope(0, 65535, 65535, 0)
            .p2(0).p2(0).toByteArray())
        a.put(1, Buf().p1(2)
            .p1(2).p2(0).p2(200).p2(660).p2(660).envelope().p1(70).envelope(0, 65535, 65535, 0)
            .p1(2).p2(150).p2(300).p2(990).p2(990).envelope().p1(70).envelope(0, 65535, 65535, 0)
            .p2(0).p2(0).toByteArray())
        a.put(2, Buf().p1(1)
            .p1(4).p2(0).p2(250).p2(1000).p2(4000).envelope(0, 65535, 65535, 0).p1(60).envelope(0, 65535, 65535, 0)
            .p2(0).p2(0).toByteArray())
    }

    // ------------------------------------------------------ music (archives 6 and 15)

    /** Variable-length quantity of a MIDI file. */
    private fun Buf.vlq(v: Int): Buf {
        var n = v
        val bytes = ArrayList<Int>()
        bytes.add(n and 0x7F)
        n = n shr 7
        while (n > 0) { bytes.add((n and 0x7F) or 0x80); n = n shr 7 }
        for (i in bytes.indices.reversed()) p1(bytes[i])
        return this
    }

    /**
     * Song 0 ("scape main"), a standard MIDI file (format 0, 96 ticks a beat) playing a short
     * arpeggio on program 0; instrument 0 (archive 15, group = program): i32 sample rate, u8 root
     * key, u8 volume, u16 release ms, i32 loop start, i32 loop end, i32 count, signed 8-bit
     * samples (here a looped sine at the root key A4).
     */
    private fun music() {
        val track = Buf()
        track.vlq(0).p1(0xC0).p1(0)
        for (key in listOf(57, 60, 64, 69, 64, 60, 57, 52)) {
            track.vlq(0).p1(0x90).p1(key).p1(90)
            track.vlq(96).p1(0x80).p1(key).p1(0)
        }
        track.vlq(96).p1(0xFF).p1(0x2F).p1(0)
        val t = track.toByteArray()
        val midi = Buf().pbytes("MThd".toByteArray()).p4(6).p2(0).p2(1).p2(96)
            .pbytes("MTrk".toByteArray()).p4(t.size).pbytes(t).toByteArray()
        arch[6].named = true
        arch[6].group(0, "scape main").file(0, midi, "")

        val rate = 22000
        val period = 50 // 440 Hz at 22000 Hz
        val count = period * 44
        val inst = Buf().p4(rate).p1(69).p1(200).p2(200).p4(0).p4(count).p4(count)
        for (i in 0 until count) inst.p1((Math.sin(2 * Math.PI * (i % period) / period) * 100).toInt())
        arch[15].put(0, inst.toByteArray())
    }
}
