package client.audio

/** Whether a song plays, and the song that is fading out after a song change. */
object MusicFadeState {

    /** True while a MIDI song is playing (or fading in). */
    @JvmField
    var midiPlaying: Boolean = false

    /** The previous song's stream while it fades out, or null. */
    @JvmField
    internal var fadingStream: PcmStream? = null

    @JvmStatic
    fun clearStaticReferences() {
        // Drops the fading stream's reference. The stream stays in the music mixer unless removed
        // elsewhere.
        fadingStream = null
    }
}
