package client.audio

/**
 * Stand-in for the sound device, used when no javax.sound line can be opened (a machine with no
 * sound card, a headless test). It plays nothing: it counts the frames written and their peak
 * level, and drains its queue at the sample rate by the wall clock, so the channel keeps mixing
 * at the pace a real device would ask for.
 */
class StandInAudioSink(private val sampleRate: Int, private val capacity: Int) {

    /** Frames written since the sink was made. */
    @JvmField
    @Volatile
    var framesWritten: Long = 0L

    /** Largest absolute sample value written, in 16-bit units after clipping. */
    @JvmField
    @Volatile
    var peak: Int = 0

    /**
     * Frames written but not yet drained by the clock; never more than capacity.
     */
    private var queued = 0L
    private var lastDrainNanos = System.nanoTime()

    @Synchronized
    fun queuedFrames(): Int {
        drain()
        return queued.toInt()
    }

    @Synchronized
    fun write(buffer: IntArray, values: Int, frames: Int) {
        drain()
        var max = peak
        for (i in 0 until values) {
            var v = buffer[i]
            // Values are clipped to the 16-bit range first, so mix sums beyond it count as 32767
            // in the peak.
            if (v > 32767) v = 32767 else if (v < -32768) v = -32768
            if (v < 0) v = -v
            if (v > max) max = v
        }
        peak = max
        framesWritten += frames
        // The queue is capped at capacity, but framesWritten still counts every frame.
        queued = (queued + frames).coerceAtMost(capacity.toLong())
    }

    @Synchronized
    fun discard() {
        drain()
        queued = 0L
    }

    private fun drain() {
        val now = System.nanoTime()
        // Whole frames that have played since the last drain. For example, 10 ms at 22050 Hz gives
        // 220.
        val played = (now - lastDrainNanos) * sampleRate / 1_000_000_000L
        if (played > 0) {
            queued = (queued - played).coerceAtLeast(0L)
            // The clock advances only by the time those whole frames took, so the leftover
            // fraction carries into the next drain.
            lastDrainNanos += played * 1_000_000_000L / sampleRate
        }
    }
}
