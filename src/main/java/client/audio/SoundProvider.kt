package client.audio

/** Holder whose only use in this tree is its teardown; it keeps no state of its own. */
object SoundProvider {

    /**
     * There is nothing to release, so calling this has no effect.
     */
    @JvmStatic
    fun destroy() {
    }
}
