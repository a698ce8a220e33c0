package client.audio

/** Data bytes that follow each MIDI channel status (by its high nibble, 0x8..0xE). */
object MidiStatusLengths {

    /** Indexed by status shr 4; 0 for non-channel statuses. */
    @JvmField
    var dataLengths: IntArray? = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 1, 1, 2, 0)

    @JvmStatic
    internal fun lengthOf(status: Int): Int {
        // After destroy the same lengths come from the status itself.
        val table = dataLengths ?: return if ((status and 0xf0) == 0xc0 || (status and 0xf0) == 0xd0) 1 else 2
        // For example, 0x93 gives index 9 and 2 data bytes.
        return table[(status shr 4) and 0xf]
    }

    @JvmStatic
    fun destroy() {
        dataLengths = null
    }
}
