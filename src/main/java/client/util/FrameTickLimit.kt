package client.util

import kotlin.jvm.JvmField

/**
 * Timing state of the main loop: the logic tick length and the loop's clock. GameShell's loop
 * owns the updates; [destroy] resets it.
 */
object FrameTickLimit {

    /** Length of one logic tick in ms. */
    @JvmField var tickMillis: Long = 20L

    /** Minimum sleep per loop pass in ms, so the loop never spins. */
    @JvmField var minSleepMillis: Long = 1L

    /** Time (ms, [MillisTimer]) the next logic tick is due. */
    @JvmField var nextTickTime: Long = 0L

    /** Logic ticks run since the loop started. */
    @JvmField var tickCount: Long = 0L

    /** Frames drawn in the last second, for the fps read-out. */
    @JvmField var fps: Int = 0

    /**
     * Restores the starting values. A 20 ms tick gives 50 logic ticks a second.
     */
    fun destroy() {
        tickMillis = 20L
        minSleepMillis = 1L
        nextTickTime = 0L
        tickCount = 0L
        fps = 0
    }
}
