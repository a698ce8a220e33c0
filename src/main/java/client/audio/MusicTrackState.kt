package client.audio

/** The song being played or loaded, and the mixer songs play through. */
object MusicTrackState {

    /** Music volume, 0..255, applied on top of each song's fade. */
    @JvmField
    var musicVolume: Int = 255

    /** Song id still to load (archive 6 group), or -1. */
    @JvmField
    var loadingSongId: Int = -1

    /** Redraws spent waiting for the loading song's instruments. */
    @JvmField
    var loadAttempts: Int = 0

    /** Mixer all songs play through; it is the music channel's stream. */
    @JvmField
    var musicMixer: MixerPcmStream? = MixerPcmStream()

    @JvmField
    internal var songStream: PcmStream? = null

    @JvmField
    internal var loadingSong: Any? = null

    /**
     * Drops the mixer, the song stream and the loading song; musicVolume, loadingSongId and
     * loadAttempts keep their values.
     */
    @JvmStatic
    fun destroy() {
        musicMixer = null
        songStream = null
        loadingSong = null
    }
}
