/*
 * Keeps one fixed-size byte array whose reads and writes all work at the same cursor and then move
 * it past the bytes they touched, so calls must follow the exact byte layout being parsed or
 * built. Fixed-width values are assembled from bytes masked with 0xFF and shifted into place.
 * Smarts peek one byte to choose their width. Strings run up to a zero byte. No method checks
 * bounds, so running past the array end throws, as does a null buffer through its non-null
 * assertion.
 */
package client.net

import client.i18n.JagString
import kotlin.jvm.JvmField

/**
 * A byte buffer with one cursor for both reads and writes. Multi-byte values are big-endian unless
 * the name says otherwise (LE little-endian, ME middle-endian). The Add/Sub/Negate variants apply
 * their transform to the low byte: Add is `+128`, Sub is `128 - v`, Negate is `-v`.
 */
open class Packet {

    @JvmField var buffer: ByteArray?
    @JvmField var cursor: Int = 0

    constructor(size: Int) {
        buffer = ByteArray(size)
    }

    /** Wraps [data] without copying it. */
    constructor(data: ByteArray?) {
        buffer = data
    }

    // ---- reads ----

    fun readByte(): Int = buffer!![cursor++].toInt()

    /**
     * Same as readByte: the byte is sign-extended, giving -128..127.
     */
    fun readSignedByte(): Int = buffer!![cursor++].toInt()

    fun readUnsignedByte(): Int = buffer!![cursor++].toInt() and 0xFF

    /**
     * Undoes writeByteAdd: if writeByteAdd(5) stored 133, then 133 - 128 = 5.
     */
    fun readUnsignedByteAdd(): Int = (buffer!![cursor++].toInt() - 128) and 0xFF

    /**
     * Undoes writeByteNegate: a stored -5 reads back as 5, and a stored 0 as 0.
     */
    fun readUnsignedByteNegate(): Int = (-buffer!![cursor++].toInt()) and 0xFF

    fun readUnsignedByteSub(): Int = (128 - buffer!![cursor++].toInt()) and 0xFF

    /**
     * The toByte re-signs the result; for example, a stored 0x80 is -128, minus 128 gives -256,
     * which wraps to 0.
     */
    fun readByteAdd(): Int = (buffer!![cursor++].toInt() - 128).toByte().toInt()

    fun readByteNegate(): Int = (-buffer!![cursor++].toInt()).toByte().toInt()

    fun readByteSub(): Int = (128 - buffer!![cursor++].toInt()).toByte().toInt()

    fun readBoolean(): Boolean = readUnsignedByte() != 0

    fun readShort(): Int {
        val v = readUnsignedShort()
        // Turns the unsigned 16-bit value into two's complement; for example, 0xFFFE (65534)
        // becomes -2.
        return if (v > 32767) v - 65536 else v
    }

    fun readUnsignedShort(): Int {
        val b = buffer!!
        // The cursor moves first, so the two bytes are taken at cursor - 2 (high) and cursor - 1
        // (low).
        cursor += 2
        return ((b[cursor - 2].toInt() and 0xFF) shl 8) or (b[cursor - 1].toInt() and 0xFF)
    }

    fun readUnsignedShortLE(): Int {
        val b = buffer!!
        cursor += 2
        return ((b[cursor - 1].toInt() and 0xFF) shl 8) or (b[cursor - 2].toInt() and 0xFF)
    }

    fun readUnsignedShortAdd(): Int {
        val b = buffer!!
        cursor += 2
        // Only the low byte carries the -128 transform; the high byte is read plain.
        return ((b[cursor - 2].toInt() and 0xFF) shl 8) or ((b[cursor - 1].toInt() - 128) and 0xFF)
    }

    fun readUnsignedShortLEAdd(): Int {
        val b = buffer!!
        cursor += 2
        return ((b[cursor - 1].toInt() and 0xFF) shl 8) or ((b[cursor - 2].toInt() - 128) and 0xFF)
    }

    fun readShortLE(): Int {
        val v = readUnsignedShortLE()
        return if (v > 32767) v - 65536 else v
    }

    fun readShortAdd(): Int {
        val v = readUnsignedShortAdd()
        return if (v > 32767) v - 65536 else v
    }

    fun readShortLEAdd(): Int {
        val v = readUnsignedShortLEAdd()
        return if (v > 32767) v - 65536 else v
    }

    fun readMedium(): Int {
        val b = buffer!!
        cursor += 3
        return ((b[cursor - 3].toInt() and 0xFF) shl 16) or ((b[cursor - 2].toInt() and 0xFF) shl 8) or
            (b[cursor - 1].toInt() and 0xFF)
    }

    fun readInt(): Int {
        val b = buffer!!
        cursor += 4
        return ((b[cursor - 4].toInt() and 0xFF) shl 24) or ((b[cursor - 3].toInt() and 0xFF) shl 16) or
            ((b[cursor - 2].toInt() and 0xFF) shl 8) or (b[cursor - 1].toInt() and 0xFF)
    }

    fun readIntLE(): Int {
        val b = buffer!!
        cursor += 4
        return ((b[cursor - 1].toInt() and 0xFF) shl 24) or ((b[cursor - 2].toInt() and 0xFF) shl 16) or
            ((b[cursor - 3].toInt() and 0xFF) shl 8) or (b[cursor - 4].toInt() and 0xFF)
    }

    /** Middle-endian int: the bytes on the wire are, in order, bits 8-15, 0-7, 24-31, 16-23. */
    fun readIntME(): Int {
        val b = buffer!!
        cursor += 4
        // Example: writeIntME(0x11223344) puts 0x33, 0x44, 0x11, 0x22 on the wire, and this
        // rebuilds 0x11223344 from them.
        return ((b[cursor - 4].toInt() and 0xFF) shl 8) or (b[cursor - 3].toInt() and 0xFF) or
            ((b[cursor - 2].toInt() and 0xFF) shl 24) or ((b[cursor - 1].toInt() and 0xFF) shl 16)
    }

    fun readLong(): Long {
        // Each half is masked to 32 bits so that a negative int does not sign-extend; without the
        // mask, a low half of -1 would set all 64 bits.
        val high = readInt().toLong() and 0xFFFFFFFFL
        val low = readInt().toLong() and 0xFFFFFFFFL
        return (high shl 32) or low
    }

    /** One byte for 0..127, else two bytes (high bit set) for 0..32767. */
    fun readSmart(): Int {
        // Peeks without moving the cursor. Example: 0x05 reads as 5, and 0x80 0x05 reads as 0x8005
        // - 32768 = 5.
        val peek = buffer!![cursor].toInt() and 0xFF
        return if (peek < 128) readUnsignedByte() else readUnsignedShort() - 32768
    }

    /** One byte for -64..63, else two bytes for -16384..16383. */
    fun readSmartSigned(): Int {
        val peek = buffer!![cursor].toInt() and 0xFF
        // Example: one byte 0x40 gives 64 - 64 = 0, and two bytes 0x80 0x00 give 32768 - 49152 =
        // -16384.
        return if (peek < 128) readUnsignedByte() - 64 else readUnsignedShort() - 49152
    }

    /** Reads bytes up to a 0 terminator (which is consumed). */
    fun readString(): JagString {
        val b = buffer!!
        val start = cursor
        // The loop also consumes the 0 terminator, so the length below subtracts one for it; a
        // buffer with no terminator runs off the end and throws.
        while (b[cursor++].toInt() != 0) {
        }
        val len = cursor - start - 1
        val s = JagString()
        // The bytes are copied out, so the JagString does not share this buffer.
        s.bytes = b.copyOfRange(start, start + len)
        s.length = len
        return s
    }

    /** Copies `length` bytes into `dst[offset...]`. */
    fun readBytes(dst: ByteArray, offset: Int, length: Int) {
        System.arraycopy(buffer!!, cursor, dst, offset, length)
        cursor += length
    }

    // ---- writes ----

    fun writeByte(v: Int) {
        buffer!![cursor++] = v.toByte()
    }

    fun writeByteAdd(v: Int) {
        // Stores v + 128 truncated to a byte; for example, 5 becomes 133.
        buffer!![cursor++] = (v + 128).toByte()
    }

    fun writeByteNegate(v: Int) {
        buffer!![cursor++] = (-v).toByte()
    }

    fun writeByteSub(v: Int) {
        buffer!![cursor++] = (128 - v).toByte()
    }

    fun writeShort(v: Int) {
        val b = buffer!!
        b[cursor++] = (v shr 8).toByte()
        b[cursor++] = v.toByte()
    }

    fun writeShortLE(v: Int) {
        val b = buffer!!
        b[cursor++] = v.toByte()
        b[cursor++] = (v shr 8).toByte()
    }

    fun writeShortAdd(v: Int) {
        val b = buffer!!
        b[cursor++] = (v shr 8).toByte()
        b[cursor++] = (v + 128).toByte()
    }

    fun writeShortLEAdd(v: Int) {
        val b = buffer!!
        b[cursor++] = (v + 128).toByte()
        b[cursor++] = (v shr 8).toByte()
    }

    fun writeMedium(v: Int) {
        val b = buffer!!
        b[cursor++] = (v shr 16).toByte()
        b[cursor++] = (v shr 8).toByte()
        b[cursor++] = v.toByte()
    }

    fun writeInt(v: Int) {
        val b = buffer!!
        b[cursor++] = (v shr 24).toByte()
        b[cursor++] = (v shr 16).toByte()
        b[cursor++] = (v shr 8).toByte()
        b[cursor++] = v.toByte()
    }

    fun writeIntLE(v: Int) {
        val b = buffer!!
        b[cursor++] = v.toByte()
        b[cursor++] = (v shr 8).toByte()
        b[cursor++] = (v shr 16).toByte()
        b[cursor++] = (v shr 24).toByte()
    }

    /** Counterpart of [readIntME]. */
    fun writeIntME(v: Int) {
        val b = buffer!!
        // The byte order must match readIntME exactly, or the two halves come back swapped.
        b[cursor++] = (v shr 8).toByte()
        b[cursor++] = v.toByte()
        b[cursor++] = (v shr 24).toByte()
        b[cursor++] = (v shr 16).toByte()
    }

    fun writeLong(v: Long) {
        writeInt((v shr 32).toInt())
        writeInt(v.toInt())
    }

    fun writeLongLE(v: Long) {
        writeIntLE(v.toInt())
        writeIntLE((v shr 32).toInt())
    }

    /** Counterpart of [readSmart]. */
    fun writeSmart(v: Int) {
        // Example: 200 becomes 200 + 32768 = 0x80E8, whose set high bit makes readSmart take two
        // bytes and return 200. Values outside 0..32767 do not read back as the same value.
        if (v in 0..127) writeByte(v) else writeShort(v + 32768)
    }

    /** A u8 count, then that many pairs of u16: returned as the two arrays [firsts, seconds]. */
    fun readShortPairs(): Array<ShortArray> {
        // The count is 0..255; a count of 0 returns two empty arrays.
        val count = readUnsignedByte()
        val firsts = ShortArray(count)
        val seconds = ShortArray(count)
        for (i in 0 until count) {
            // toShort stores values above 32767 as negative shorts, so users must mask with 0xFFFF
            // to get 0..65535 back.
            firsts[i] = readUnsignedShort().toShort()
            seconds[i] = readUnsignedShort().toShort()
        }
        return arrayOf(firsts, seconds)
    }

    /** Writes the string's bytes and a 0 terminator (a null string writes only the terminator). */
    fun writeString(s: JagString?) {
        if (s != null) {
            val len = s.length
            // Writes s.length bytes from the start of s.bytes; the terminator below is written
            // whether or not s is null.
            System.arraycopy(s.bytes!!, 0, buffer!!, cursor, len)
            cursor += len
        }
        buffer!![cursor++] = 0
    }

    /** Copies `data[0 until length]` at the cursor. */
    fun writeBytes(length: Int, data: ByteArray) {
        // Copies from index 0 of data, with no source offset.
        System.arraycopy(data, 0, buffer!!, cursor, length)
        cursor += length
    }
}
