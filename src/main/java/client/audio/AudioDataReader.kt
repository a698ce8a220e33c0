package client.audio

/** Big-endian reader over sound file bytes; reads past the end give 0. */
internal class AudioDataReader(private val data: ByteArray) {

    @JvmField
    var position = 0

    val remaining: Int
        get() = data.size - position

    fun u8(): Int {
        if (position >= data.size) {
            // Position still advances past the end, so remaining goes negative and callers can
            // detect short data.
            position++
            return 0
        }
        return data[position++].toInt() and 0xff
    }

    fun u16(): Int = (u8() shl 8) or u8()

    fun i32(): Int = (u16() shl 16) or u16()

    fun u24(): Int = (u8() shl 16) or u16()

    /** A MIDI variable-length quantity: 7 bits a byte, high bit set on all but the last. */
    fun varLength(): Int {
        var value = 0
        // At most 4 bytes, giving 28 bits.
        for (i in 0 until 4) {
            val b = u8()
            value = (value shl 7) or (b and 0x7f)
            if (b and 0x80 == 0) {
                break
            }
        }
        return value
    }

    fun bytes(count: Int): ByteArray {
        val n = count.coerceIn(0, remaining.coerceAtLeast(0))
        val out = data.copyOfRange(position, position + n)
        // Advances by the requested count even when fewer bytes were copied, keeping later reads
        // in step.
        position += count
        return out
    }
}
