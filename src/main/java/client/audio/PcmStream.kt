package client.audio

import client.util.Linkable

/**
 * A source of PCM samples that can be mixed into an output buffer. Streams are linked into the
 * sub-stream list of a [MixerPcmStream], which unlinks them once they have finished.
 *
 * Mixed samples use 16-bit units: an 8-bit sample at volume 255 adds up to about +-32385.
 */
abstract class PcmStream : Linkable() {

    /** A halted stream (false) is skipped by its mixer and adds nothing. */
    @JvmField
    var active: Boolean = true

    /** The sound this stream plays, or null for streams that play no single sound. */
    @JvmField
    var sound: PcmSound? = null

    /** The first child stream, or null for a leaf stream. */
    open fun firstSubStream(): PcmStream? = null

    /** The next child stream after [firstSubStream], or null when there are no more. */
    open fun nextSubStream(): PcmStream? = null

    /**
     * Adds [frames] sample frames to [buffer] from frame [offset] on. In stereo the buffer holds
     * interleaved left/right pairs, in mono one value per frame.
     */
    abstract fun mix(buffer: IntArray, offset: Int, frames: Int, stereo: Boolean)

    /** True once the stream has nothing more to play, so its mixer may unlink it. */
    open fun isFinished(): Boolean = false
}
