package client.audio

/**
 * Converts signed 8-bit PCM from [fromRate] to [toRate] by linear interpolation. When the output
 * rate is lower, each output sample first averages the input samples it covers, so high
 * frequencies fold back less.
 */
class PcmResampler(@JvmField val fromRate: Int, @JvmField val toRate: Int) {

    /** Converts a sample index at [fromRate] to the index of the same instant at [toRate]. */
    fun scalePosition(position: Int): Int {
        // A non-positive rate leaves positions unscaled instead of dividing by zero or flipping
        // their sign.
        if (fromRate <= 0 || toRate <= 0) {
            return position
        }
        // The product is taken as a Long because 1,000,000 samples times 44100 overflows Int. For
        // example, 22050 to 44100 Hz maps position 100 to 200.
        return (position.toLong() * toRate / fromRate).toInt()
    }

    fun resample(samples: ByteArray): ByteArray {
        if (fromRate <= 0 || toRate <= 0 || fromRate == toRate || samples.isEmpty()) {
            return samples
        }
        // The output always holds at least one sample, so a very short input shrunk by a large
        // ratio still gives data.
        val outLength = scalePosition(samples.size).coerceAtLeast(1)
        val out = ByteArray(outLength)
        val last = samples.size - 1
        for (i in 0 until outLength) {
            // Source position of output sample i, in 16.16 fixed point.
            val pos = (i.toLong() * fromRate shl 16) / toRate
            // Clamping keeps the last output positions inside the input.
            val index = (pos ushr 16).toInt().coerceAtMost(last)
            var value: Int
            if (toRate < fromRate) {
                // Average every input sample that falls under this output sample.
                val end = (((i + 1).toLong() * fromRate) / toRate).toInt().coerceIn(index + 1, samples.size)
                var sum = 0
                for (j in index until end) {
                    sum += samples[j]
                }
                value = sum / (end - index)
            } else {
                val frac = (pos and 0xffff).toInt()
                val a = samples[index].toInt()
                // At the last sample b repeats a, so the tail holds flat instead of reading past
                // the end.
                val b = samples[(index + 1).coerceAtMost(last)].toInt()
                value = a + ((b - a) * frac shr 16)
            }
            out[i] = value.coerceIn(-128, 127).toByte()
        }
        return out
    }
}
