package client.net

import kotlin.jvm.JvmField

/** A [Packet] that can also be read bit by bit, most significant bit of each byte first. */
class PacketBit(size: Int) : Packet(size) {

    @JvmField var bitPosition: Int = 0

    /** Switches to bit access at the current byte cursor. */
    fun startBitAccess() {
        // Bit reads start on a byte boundary; any bits already read past the byte cursor are
        // ignored.
        bitPosition = cursor * 8
    }

    fun readBits(count: Int): Int {
        val b = buffer!!
        var n = count
        var bytePos = bitPosition shr 3
        // Bits still unread in the current byte, 1..8.
        var bitOffset = 8 - (bitPosition and 7)
        var value = 0
        // The position moves by the full count up front; the loop then works from the saved byte
        // position.
        bitPosition += n
        while (n > bitOffset) {
            // Example: at bit 5 reading 6 bits takes the low 3 bits of byte 0 shifted left 3, then
            // the top 3 bits of byte 1.
            value += (b[bytePos++].toInt() and BIT_MASKS[bitOffset]) shl (n - bitOffset)
            n -= bitOffset
            bitOffset = 8
        }
        value += if (n == bitOffset) {
            b[bytePos].toInt() and BIT_MASKS[bitOffset]
        } else {
            (b[bytePos].toInt() shr (bitOffset - n)) and BIT_MASKS[n]
        }
        return value
    }

    /** Bits left before `byteLength` bytes are used up. */
    fun availableBits(byteLength: Int): Int = byteLength * 8 - bitPosition

    /** Returns to byte access at the first whole byte after the bits read. */
    fun finishBitAccess() {
        // Rounds up: bit position 13 puts the cursor at byte 2.
        cursor = (bitPosition + 7) / 8
    }

    private companion object {
        /**
         * Entry n masks the low n bits; entry 32 is -1 because 1 shl 32 wraps to 1 on Int.
         */
        val BIT_MASKS = IntArray(33) { if (it == 32) -1 else (1 shl it) - 1 }
    }
}
