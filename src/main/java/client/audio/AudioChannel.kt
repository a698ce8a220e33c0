package client.audio

import client.cache.Js5NetSystem

import java.awt.Component

/**
 * One audio output. [poll] keeps the device queue filled to [targetBufferSize] sample frames by
 * mixing 256-frame blocks of [stream] into [sampleBuffer] and writing them out. It runs on the
 * audio thread and may also be called from the game thread, so the public operations are
 * synchronized.
 */
abstract class AudioChannel {

    /** Frames the device queue is kept filled to. */
    @JvmField
    var targetBufferSize: Int = 0

    /** One block: 256 values in mono, 512 interleaved values in stereo. */
    @JvmField
    var sampleBuffer: IntArray? = null

    /** Device queue capacity in frames. */
    @JvmField
    var bufferSize: Int = 0

    /** The stream mixed into this channel, or null for silence. */
    @JvmField
    @Volatile
    var stream: PcmStream? = null

    private var closed = false

    /** Prepares the output format from [AudioHandshakeState]. */
    abstract fun init(component: Component?)

    /** Opens the device with room for [bufferSize] frames. */
    abstract fun open(bufferSize: Int)

    /** Frames written to the device and not yet played. */
    protected abstract fun queuedFrames(): Int

    /** Writes [frames] frames of [buffer] (values in 16-bit units, interleaved when stereo). */
    protected abstract fun write(buffer: IntArray, frames: Int)

    /** Frames the device queue holds. */
    protected open fun capacityFrames(): Int = bufferSize

    /** Drops the frames queued in the device without playing them. */
    protected abstract fun discard()

    /** Releases the device. */
    protected abstract fun close()

    @Synchronized
    fun poll() {
        val buffer = sampleBuffer ?: return
        if (closed) {
            return
        }
        // Stereo needs room for 256 frames of two interleaved values. A smaller buffer falls back
        // to mono.
        val stereo = AudioHandshakeState.stereoEnabled && buffer.size >= 512
        // For example, a 512-value buffer in stereo is 256 frames per block.
        val blockFrames = if (stereo) buffer.size shr 1 else buffer.size
        var queued = queuedFrames()
        // Never more than the device holds, so a write does not block the audio thread.
        val capacity = capacityFrames().let { if (it > 0) it else targetBufferSize + blockFrames }
        // Caps the blocks per poll, so a device that never reports its queue shrinking cannot loop
        // forever.
        var blocks = capacity / blockFrames + 1
        while (queued < targetBufferSize && queued + blockFrames <= capacity && blocks-- > 0) {
            // Cleared because streams add into the buffer; with no active stream the block is
            // silence.
            java.util.Arrays.fill(buffer, 0)
            val source = stream
            if (source != null && source.active) {
                source.mix(buffer, 0, blockFrames, stereo)
            }
            write(buffer, blockFrames)
            queued += blockFrames
        }
    }

    /** Drops what the device still has queued and refills it at once from the stream. */
    @Synchronized
    fun flush() {
        if (closed) {
            return
        }
        discard()
        poll()
    }

    /** Closes the device and frees this channel's audio-thread slot. */
    @Synchronized
    fun shutdown() {
        if (closed) {
            return
        }
        // Set before close(), so a re-entrant call returns at once.
        closed = true
        close()
        stream = null
        val thread = Js5NetSystem.audioThread ?: return
        var used = false
        // Frees only this channel's slot. Any other occupied slot keeps the thread running.
        for (i in thread.channels.indices) {
            if (thread.channels[i] === this) {
                thread.channels[i] = null
            } else if (thread.channels[i] != null) {
                used = true
            }
        }
        // With no channel left the thread has nothing to poll: stop it, so a later channel starts a new one.
        if (!used) {
            thread.shutdownRequested = true
            Js5NetSystem.audioThread = null
        }
    }
}
