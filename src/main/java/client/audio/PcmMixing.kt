package client.audio

object PcmMixing {

    /** A stream that plays [pcm] at its own rate (converted to the output rate while mixing) at a 0..255 volume. */
    @JvmStatic
    fun createStreamAtRate(pcm: PcmSound, volume: Int): SoundPcmStream? {
        // The stream clamps the volume to 0..255 itself, so any value is accepted here.
        return SoundPcmStream(pcm, volume)
    }
}
