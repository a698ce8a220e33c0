package client.audio

/**
 * Floor-1 scratch buffers of the vorbis decoder. Nothing in this tree decodes vorbis; only the
 * teardown is used.
 */
object VorbisFloor1Decoder {

    @JvmField
    var floorValues: IntArray? = null

    @JvmStatic
    fun destroy() {
        // The buffer stays null until it is assigned again.
        floorValues = null
    }
}
