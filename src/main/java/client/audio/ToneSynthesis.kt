/*
 * Tone synthesis sums every tone of a sound into one int buffer in 16-bit units and then scales
 * the sum down to signed 8-bit samples. The caller passes the output length in samples, and each
 * tone's delay and duration are turned into sample ranges with the same 22050 Hz conversion. The
 * sine table, noise table and mix buffer stay in their fields between calls, so later renders
 * reuse them.
 */
package client.audio

/**
 * Renders [SynthSound] tones. The sine and noise tables and the mixing buffer are allocated on
 * first use and released by [destroy].
 */
object ToneSynthesis {

    /**
     * A power of two, so `and (TABLE_SIZE - 1)` wraps any index into either table.
     */
    private const val TABLE_SIZE = 32768

    /** One sine cycle, amplitude 32767. */
    @JvmField
    var sineTable: IntArray? = null

    /** Fixed +-32767 noise, one value per cycle, so a noise tone sounds the same every time. */
    @JvmField
    var noiseTable: IntArray? = null

    /** Sum of the tones before clipping, in 16-bit units. */
    @JvmField
    var mixBuffer: IntArray? = null

    @JvmStatic
    internal fun render(tones: Array<SynthSound.Tone>, length: Int): ByteArray {
        var sine = sineTable
        if (sine == null) {
            sine = IntArray(TABLE_SIZE) { (Math.sin(it * 2.0 * Math.PI / TABLE_SIZE) * 32767.0).toInt() }
            sineTable = sine
        }
        var noise = noiseTable
        if (noise == null) {
            // The fixed seed 0 builds the same noise table on every run.
            val random = java.util.Random(0L)
            noise = IntArray(TABLE_SIZE) { if (random.nextBoolean()) 32767 else -32767 }
            noiseTable = noise
        }
        var mix = mixBuffer
        // The buffer is replaced only when it is too short. Because it may be longer than this
        // sound, only the first length entries are cleared.
        if (mix == null || mix.size < length) {
            mix = IntArray(length)
            mixBuffer = mix
        }
        java.util.Arrays.fill(mix, 0, length, 0)

        for (tone in tones) {
            if (tone.waveform == 0 || tone.volume == 0) {
                continue
            }
            val start = SynthSound.msToSamples(tone.delayMs)
            val count = SynthSound.msToSamples(tone.durationMs)
            var phase = 0.0
            for (i in 0 until count) {
                val at = start + i
                if (at >= length) {
                    break
                }
                // Maps sample i to 0..65535 across the tone; with count 3, i = 0, 1 and 2 give 0,
                // 32767 and 65535, and a one-sample tone stays at 0.
                val progress = if (count > 1) (i.toLong() * 65535 / (count - 1)).toInt() else 0
                // With minPitch 200, maxPitch 400 and an envelope value of 32767, the pitch is 200
                // + 200 * 32767 / 65535 = 299 Hz.
                val pitch = tone.minPitch + (tone.maxPitch - tone.minPitch).toLong() * envelopeAt(tone.pitchEnvelope, progress) / 65535
                val level = tone.volume.toLong() * envelopeAt(tone.volumeEnvelope, progress) / 65535
                // The fraction of phase is the position within the current cycle of the waveform.
                val cycle = phase - Math.floor(phase)
                val wave = when (tone.waveform) {
                    1 -> if (cycle < 0.5) 32767 else -32767
                    2 -> sine[(cycle * TABLE_SIZE).toInt() and (TABLE_SIZE - 1)]
                    3 -> (cycle * 65534.0).toInt() - 32767
                    // Noise reads one table value per whole cycle, so a higher pitch steps through
                    // the table faster.
                    4 -> noise[phase.toLong().toInt() and (TABLE_SIZE - 1)]
                    else -> 0
                }
                // At volume 100 with the envelope at 65535, the wave is added unchanged;
                // overlapping tones can add up beyond 16 bits.
                mix[at] += (wave * level / 100).toInt()
                // A 441 Hz tone advances the phase by 0.02 cycles per sample, which makes one
                // cycle 50 samples long.
                phase += pitch.toDouble() / SynthSound.SAMPLE_RATE
            }
        }

        val out = ByteArray(length)
        for (i in 0 until length) {
            // Shifting right by 8 takes the value to 8-bit range and clips it; a sum of 40000
            // becomes 156 and is stored as 127.
            out[i] = (mix[i] shr 8).coerceIn(-128, 127).toByte()
        }
        return out
    }

    /** The envelope's value at [position] (0..65535); 65535 for an envelope without points. */
    private fun envelopeAt(envelope: IntArray, position: Int): Int {
        val points = envelope.size / 2
        if (points == 0) {
            return 65535
        }
        if (position <= envelope[0]) {
            return envelope[1]
        }
        for (p in 1 until points) {
            val x1 = envelope[p * 2]
            if (position <= x1) {
                val x0 = envelope[p * 2 - 2]
                val y0 = envelope[p * 2 - 1]
                val y1 = envelope[p * 2 + 1]
                // When two points share a position, the value steps straight to the later point's
                // value.
                if (x1 == x0) {
                    return y1
                }
                // With points (0,0) and (65535,65535), position 32768 gives 0 + 65535 * 32768 /
                // 65535 = 32768.
                return y0 + ((y1 - y0).toLong() * (position - x0) / (x1 - x0)).toInt()
            }
        }
        return envelope[points * 2 - 1]
    }

    @JvmStatic
    fun destroy() {
        // Once these are null, the next render builds the tables and the buffer again.
        sineTable = null
        noiseTable = null
        mixBuffer = null
    }
}
