package client.audio

/**
 * Setup header of the vorbis decoder (archive 14). Nothing in this tree decodes vorbis, so only
 * the raw setup bytes are kept, and [resetVorbisSetup] drops them.
 */
object VorbisSetup {

    @JvmField
    var setupData: ByteArray? = null

    @JvmStatic
    fun resetVorbisSetup() {
        // setupData stays null until it is set again.
        setupData = null
    }
}
