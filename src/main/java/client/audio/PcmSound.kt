package client.audio

/**
 * Signed 8-bit mono PCM data at [sampleRate]. [loopStart]..[loopEnd] (sample indices, end
 * exclusive) is the part a looping stream repeats; when it is empty the whole sound repeats.
 */
class PcmSound(
    @JvmField val sampleRate: Int,
    @JvmField val samples: ByteArray,
    @JvmField val loopStart: Int,
    @JvmField val loopEnd: Int,
) {

    /** Number of sample frames of this sound the mixer has played; a halt resets it to 0. */
    @JvmField
    var mixSampleCount: Int = 0

    /**
     * Converts the sound to the resampler's output rate when it is at the resampler's input rate.
     * A sound at any other rate, or a resampler whose rates match, returns the sound unchanged:
     * the stream then converts the rate while it plays.
     */
    fun resample(resampler: PcmResampler): PcmSound {
        // Only a sound at exactly the input rate is converted. When the rates match, converting
        // would only copy the samples.
        if (sampleRate != resampler.fromRate || resampler.fromRate == resampler.toRate) {
            return this
        }
        // Loop points scale by the same ratio. For example, 22050 to 11025 Hz moves loopStart 1000
        // to 500.
        return PcmSound(
            resampler.toRate,
            resampler.resample(samples),
            resampler.scalePosition(loopStart),
            resampler.scalePosition(loopEnd),
        )
    }
}
