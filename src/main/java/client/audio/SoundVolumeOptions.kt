package client.audio

object SoundVolumeOptions {

    /** Volume of sound effects, 0..255; 0 mutes positioned sounds. */
    @JvmField
    var soundEffectVolume: Int = 127

    @JvmStatic
    fun destroy() {
        // Teardown restores the default of 127; it does not set the volume to zero.
        soundEffectVolume = 127
    }
}
