package client.util

/** Wall-clock milliseconds that never go backwards. */
object MillisTimer {

    private var last: Long = 0L

    private var offset: Long = 0L

    /** Current time in ms; a backwards clock step is absorbed into an offset. */
    @JvmStatic
    @Synchronized
    fun currentTimeMillis(): Long {
        val now = System.currentTimeMillis()
        // If the clock steps back, the difference goes into the offset. For example, with last at
        // 1000 and now at 400, the offset grows by 600 and 1000 is returned again instead of 400.
        if (now < last) {
            offset += last - now
        }
        last = now
        return now + offset
    }
}
