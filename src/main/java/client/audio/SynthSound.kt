package client.audio

/**
 * A synthesised sound effect (archive 4): up to 10 tones, each a waveform at a pitch and volume
 * that follow piecewise-linear envelopes, and a loop region used by looping (ambient) streams.
 *
 * File layout (big-endian):
 * ```
 * u8  tone count (at most 10)
 * per tone:
 *   u8  waveform: 0 silent, 1 square, 2 sine, 3 sawtooth, 4 noise
 *   u16 start delay, ms from the start of the sound
 *   u16 duration, ms
 *   u16 pitch at envelope value 0, Hz
 *   u16 pitch at envelope value 65535, Hz
 *   envelope: pitch
 *   u8  volume, 0..100 (100 = full scale)
 *   envelope: volume
 * u16 loop start, ms
 * u16 loop end, ms (end <= start: the whole sound loops)
 * envelope:
 *   u8  point count (0: the envelope is 65535 throughout)
 *   per point: u16 position across the tone's duration (0..65535), u16 value (0..65535)
 * ```
 * Between points the value is linear; before the first point it is the first value, after the
 * last point the last value.
 */
class SynthSound private constructor(
    @JvmField internal val tones: Array<Tone>,
    private val loopStartMs: Int,
    private val loopEndMs: Int,
) {

    /**
     * One decoded tone. Each envelope holds position/value pairs, as readEnvelope builds them.
     */
    internal class Tone(
        @JvmField val waveform: Int,
        @JvmField val delayMs: Int,
        @JvmField val durationMs: Int,
        @JvmField val minPitch: Int,
        @JvmField val maxPitch: Int,
        @JvmField val pitchEnvelope: IntArray,
        @JvmField val volume: Int,
        @JvmField val volumeEnvelope: IntArray,
    )

    /** Renders the tones into signed 8-bit PCM at [SAMPLE_RATE]. */
    fun toPcmSound(): PcmSound {
        var endMs = 0
        for (tone in tones) {
            // The sound's length is the latest end of any tone; with no tones it is 0 samples.
            endMs = maxOf(endMs, tone.delayMs + tone.durationMs)
        }
        val length = msToSamples(endMs)
        val samples = ToneSynthesis.render(tones, length)
        var loopStart = msToSamples(loopStartMs).coerceIn(0, length)
        var loopEnd = msToSamples(loopEndMs).coerceIn(0, length)
        /**
         * An empty or reversed loop makes the whole sound loop, as the layout states.
         */
        if (loopEnd <= loopStart) {
            loopStart = 0
            loopEnd = length
        }
        return PcmSound(SAMPLE_RATE, samples, loopStart, loopEnd)
    }

    companion object {

        const val SAMPLE_RATE = 22050

        /**
         * The product is a Long because delay plus duration can reach 131070 ms, and times 22050
         * that overflows Int. For example, 100 ms is 2205 samples.
         */
        internal fun msToSamples(ms: Int): Int = (ms.toLong() * SAMPLE_RATE / 1000).toInt()

        /** Decodes the layout above; null when the bytes are too short for it. */
        @JvmStatic
        fun decode(data: ByteArray): SynthSound? {
            val reader = AudioDataReader(data)
            // A count above 10 is read as 10.
            val count = reader.u8().coerceAtMost(10)
            val tones = ArrayList<Tone>(count)
            for (i in 0 until count) {
                val waveform = reader.u8()
                val delay = reader.u16()
                val duration = reader.u16()
                val minPitch = reader.u16()
                val maxPitch = reader.u16()
                val pitchEnvelope = readEnvelope(reader)
                // A volume above 100 is clamped to full scale.
                val volume = reader.u8().coerceAtMost(100)
                val volumeEnvelope = readEnvelope(reader)
                tones.add(Tone(waveform, delay, duration, minPitch, maxPitch, pitchEnvelope, volume, volumeEnvelope))
            }
            val loopStart = reader.u16()
            val loopEnd = reader.u16()
            // Short data is caught here, in one check made after every read, by remaining going
            // negative.
            if (reader.remaining < 0) {
                return null
            }
            return SynthSound(tones.toTypedArray(), loopStart, loopEnd)
        }

        /** Points as pairs: positions at even indices, values at odd ones. */
        private fun readEnvelope(reader: AudioDataReader): IntArray {
            val points = reader.u8()
            // At most 255 points, each taking 4 bytes in the data.
            val envelope = IntArray(points * 2)
            for (i in 0 until points) {
                envelope[i * 2] = reader.u16()
                envelope[i * 2 + 1] = reader.u16()
            }
            return envelope
        }
    }
}
