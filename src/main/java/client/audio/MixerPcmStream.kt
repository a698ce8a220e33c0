package client.audio

import client.util.LinkList

/**
 * Sums the output of its sub-streams. Sub-streams are added and removed on the game thread and
 * mixed on the audio thread, so every use of the list holds this mixer's lock. A sub-stream that
 * has finished is unlinked after it is mixed, which makes its `isLinked` false.
 */
class MixerPcmStream : PcmStream() {

    private val subStreams = LinkList()

    /** Reused list of the sub-streams being mixed. */
    private val mixing = ArrayList<PcmStream>()

    /** Snapshot walked by [firstSubStream] / [nextSubStream], apart from the audio thread's. */
    private var walk: Array<PcmStream?> = arrayOfNulls(0)
    private var walkIndex = 0

    fun addSubStream(stream: PcmStream) {
        synchronized(this) {
            // Unlinking first keeps a stream in one list only. Adding it again moves it to the
            // tail.
            if (stream.isLinked) {
                stream.unlink()
            }
            subStreams.addTail(stream)
        }
    }

    fun removeSubStream(stream: PcmStream) {
        synchronized(this) {
            stream.unlink()
        }
    }

    override fun firstSubStream(): PcmStream? {
        synchronized(this) {
            val list = ArrayList<PcmStream>()
            var node = subStreams.head()
            while (node != null) {
                list.add(node as PcmStream)
                node = subStreams.next()
            }
            // A copy, so the walk needs no lock while the audio thread mixes.
            walk = list.toTypedArray()
        }
        walkIndex = 0
        return nextSubStream()
    }

    override fun nextSubStream(): PcmStream? {
        if (walkIndex >= walk.size) {
            return null
        }
        return walk[walkIndex++]
    }

    override fun mix(buffer: IntArray, offset: Int, frames: Int, stereo: Boolean) {
        synchronized(this) {
            // The list is copied first because finished streams are unlinked during the loop.
            mixing.clear()
            var node = subStreams.head()
            while (node != null) {
                mixing.add(node as PcmStream)
                node = subStreams.next()
            }
            for (stream in mixing) {
                if (stream.active) {
                    stream.mix(buffer, offset, frames, stereo)
                }
                // A finished stream is dropped only after its last block has been mixed.
                if (stream.isFinished()) {
                    stream.unlink()
                }
            }
            mixing.clear()
        }
    }
}
