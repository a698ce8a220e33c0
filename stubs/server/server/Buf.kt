// STAND-IN: part of the stand-in host server used to run the client locally. It is not the
// game's real server and is not rebuilt from it; it only speaks the client's side of each protocol.
package server

/** Growable big-endian byte writer with the byte transforms the client's reader undoes. */
class Buf(initial: Int = 64) {
    private var data = ByteArray(maxOf(16, initial))
    private var pos = 0

    val size: Int get() = pos

    private fun room(n: Int) {
        if (pos + n > data.size) data = data.copyOf(maxOf(pos + n, data.size * 2))
    }

    fun p1(v: Int): Buf { room(1); data[pos++] = v.toByte(); return this }
    fun p1Add(v: Int): Buf = p1(v + 128)
    fun p1Neg(v: Int): Buf = p1(-v)
    fun p1Sub(v: Int): Buf = p1(128 - v)
    fun p2(v: Int): Buf { p1(v shr 8); return p1(v) }
    fun p2LE(v: Int): Buf { p1(v); return p1(v shr 8) }
    fun p2Add(v: Int): Buf { p1(v shr 8); return p1(v + 128) }
    fun p2LEAdd(v: Int): Buf { p1(v + 128); return p1(v shr 8) }
    fun p3(v: Int): Buf { p1(v shr 16); p1(v shr 8); return p1(v) }
    fun p4(v: Int): Buf { p1(v shr 24); p1(v shr 16); p1(v shr 8); return p1(v) }
    fun p4LE(v: Int): Buf { p1(v); p1(v shr 8); p1(v shr 16); return p1(v shr 24) }
    /** Wire order: bits 8-15, 0-7, 24-31, 16-23 (the client's readIntME). */
    fun p4ME(v: Int): Buf { p1(v shr 8); p1(v); p1(v shr 24); return p1(v shr 16) }
    fun p8(v: Long): Buf { p4((v shr 32).toInt()); return p4(v.toInt()) }
    /** One byte for 0..127, else a short with the high bit set. */
    fun psmart(v: Int): Buf = if (v in 0..127) p1(v) else p2(v + 32768)
    /** Signed smart: one byte for -64..63, else a short for -16384..16383. */
    fun psmarts(v: Int): Buf = if (v in -64..63) p1(v + 64) else p2(v + 49152)
    /** String bytes (CP1252/Latin-1) and a 0 terminator, as Packet.readString reads. */
    fun pstr(s: String): Buf { pbytes(s.toByteArray(Charsets.ISO_8859_1)); return p1(0) }
    fun pbytes(b: ByteArray, off: Int = 0, len: Int = b.size - off): Buf {
        room(len)
        System.arraycopy(b, off, data, pos, len)
        pos += len
        return this
    }

    fun toByteArray(): ByteArray = data.copyOf(pos)
}

/** Big-endian reader over a byte array, for the client's packets. */
class Rd(val b: ByteArray, var pos: Int = 0) {
    val remaining: Int get() = b.size - pos
    fun g1(): Int = b[pos++].toInt() and 0xFF
    fun g2(): Int { val v = (g1() shl 8) or g1(); return v }
    fun g3(): Int = (g1() shl 16) or (g1() shl 8) or g1()
    fun g4(): Int = (g1() shl 24) or (g1() shl 16) or (g1() shl 8) or g1()
    fun g8(): Long = (g4().toLong() shl 32) or (g4().toLong() and 0xFFFFFFFFL)
    fun gstr(): String {
        val start = pos
        while (pos < b.size && b[pos].toInt() != 0) pos++
        val s = String(b, start, pos - start, Charsets.ISO_8859_1)
        if (pos < b.size) pos++
        return s
    }
    fun gbytes(n: Int): ByteArray { val r = b.copyOfRange(pos, pos + n); pos += n; return r }
}

fun ByteArray.hex(off: Int = 0, len: Int = size - off): String {
    val sb = StringBuilder(len * 2)
    for (i in off until off + len) sb.append(String.format("%02x", this[i].toInt() and 0xFF))
    return sb.toString()
}

fun parseHex(s: String): ByteArray {
    val t = s.replace(" ", "").replace(":", "")
    require(t.length % 2 == 0) { "odd hex length" }
    return ByteArray(t.length / 2) { ((Character.digit(t[2 * it], 16) shl 4) or Character.digit(t[2 * it + 1], 16)).toByte() }
}
