package client.audio

object SoundEffectIds {

    /** Queue of sound-effect ids that goes with `SfxChannel.soundEffectQueueCount`. */
    @JvmField
    var pendingSoundIds: IntArray? = IntArray(50)

    @JvmStatic
    fun destroy() {
        // After teardown the queue is null; readers must expect that.
        pendingSoundIds = null
    }
}
