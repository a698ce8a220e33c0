package client.audio

/**
 * One MIDI instrument (archive 15): a sampled note. Layout (big-endian):
 * ```
 * i32 sample rate, Hz
 * u8  root key: the MIDI key that plays the samples at their own rate
 * u8  volume, 0..255
 * u16 release time after note off, ms
 * i32 loop start, sample index
 * i32 loop end, sample index, exclusive (the note loops only when 0 <= start < end <= count)
 * i32 sample count n
 * n   signed 8-bit samples
 * ```
 * Bytes too short for this give a silent instrument.
 */
class MidiInstrument(data: ByteArray) {

    @JvmField
    var sampleRate: Int = 22050

    @JvmField
    var rootKey: Int = 60

    @JvmField
    var volume: Int = 0

    @JvmField
    var releaseMs: Int = 0

    /** True when the sound has a loop region that sustains the note until note off. */
    @JvmField
    var looped: Boolean = false

    @JvmField
    var sound: PcmSound? = null

    init {
        val reader = AudioDataReader(data)
        val rate = reader.i32()
        val root = reader.u8()
        val vol = reader.u8()
        val release = reader.u16()
        val loopStart = reader.i32()
        val loopEnd = reader.i32()
        val count = reader.i32()
        // A negative remaining means the header ran past the end. Both rate and count must be
        // positive.
        if (reader.remaining >= 0 && rate > 0 && count > 0) {
            val samples = reader.bytes(count)
            sampleRate = rate
            // Masked to a MIDI key, 0..127.
            rootKey = root and 0x7f
            volume = vol
            releaseMs = release
            // Checked against the bytes actually read, which can be fewer than count in truncated
            // data.
            looped = loopStart >= 0 && loopStart < loopEnd && loopEnd <= samples.size
            sound = PcmSound(rate, samples, if (looped) loopStart else 0, if (looped) loopEnd else samples.size)
        }
    }
}
