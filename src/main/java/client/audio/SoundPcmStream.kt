package client.audio

/**
 * A leaf stream that plays one [PcmSound] at a 0..255 volume, converting its rate to the output
 * rate by linear interpolation. With loops left it repeats the sound's loop region; once done it
 * reports [isFinished] and its mixer unlinks it.
 */
class SoundPcmStream(pcm: PcmSound, volume: Int) : PcmStream() {

    /** 0..255. Read on the audio thread. */
    @Volatile
    private var volume: Int = volume.coerceIn(0, 255)

    /** -1 repeats forever, 0 plays once, n repeats the loop region n more times. */
    @Volatile
    private var loopsLeft: Int = 0

    /** Rate in Hz the samples are stepped at; the sound's own rate, or higher or lower for pitch. */
    @JvmField
    @Volatile
    internal var playbackRate: Int = pcm.sampleRate

    /** Play position in samples, 16.16 fixed point. */
    private var position: Long = 0L

    /** While releasing: the frames left of the release ramp and the ramp length. */
    private var releaseLeft: Int = -1
    private var releaseLength: Int = 0

    @Volatile
    private var finished: Boolean = false

    init {
        sound = pcm
    }

    fun setVolumeImmediate(volume: Int) {
        this.volume = volume.coerceIn(0, 255)
    }

    fun setLoopCount(count: Int) {
        loopsLeft = count
    }

    /** Fades the stream out over [frames] output frames, then ends it (a MIDI note off). */
    internal fun release(frames: Int) {
        // A second release while one runs is ignored, so the ramp never restarts from full level.
        if (releaseLeft < 0) {
            // The ramp is at least one frame long, so the fade division below never divides by
            // zero.
            releaseLength = frames.coerceAtLeast(1)
            releaseLeft = releaseLength
        }
    }

    override fun isFinished(): Boolean = finished

    override fun mix(buffer: IntArray, offset: Int, frames: Int, stereo: Boolean) {
        val pcm = sound ?: return
        if (finished) {
            return
        }
        val data = pcm.samples
        val length = data.size
        if (length == 0) {
            finished = true
            return
        }
        var loopStart = pcm.loopStart
        var loopEnd = pcm.loopEnd
        // A loop region that lies outside the data, or is empty, makes the whole sound loop.
        if (loopStart < 0 || loopEnd > length || loopStart >= loopEnd) {
            loopStart = 0
            loopEnd = length
        }
        var outRate = AudioHandshakeState.audioSampleRate
        // Before the output rate is known, 22050 Hz is assumed so that step stays defined.
        if (outRate <= 0) {
            outRate = 22050
        }
        // This is the step per output frame in 16.16 fixed point. An 11025 Hz sound at 22050 Hz
        // output advances 0x8000, half a sample.
        val step = (playbackRate.toLong() shl 16) / outRate
        val vol = volume
        var pos = position
        var frame = 0
        while (frame < frames) {
            var index = (pos ushr 16).toInt()
            // Once the loops run out, play runs on past the loop end to the end of the data.
            val end = if (loopsLeft != 0) loopEnd else length
            if (index >= end) {
                if (loopsLeft != 0) {
                    if (loopsLeft > 0) {
                        loopsLeft--
                    }
                    // Wrap back into the loop region, keeping the fraction past its end.
                    val loopLength = loopEnd - loopStart
                    // The modulo also covers a step that overshoots by more than one loop length.
                    index = loopStart + (index - loopStart) % loopLength
                    pos = (index.toLong() shl 16) or (pos and 0xffff)
                } else {
                    finished = true
                    break
                }
            }
            val a = data[index].toInt()
            // Past the last sample, interpolation blends toward loopStart while looping, and
            // otherwise holds the last value.
            val nextIndex = if (index + 1 < end) index + 1 else if (loopsLeft != 0) loopStart else index
            val b = data[nextIndex].toInt()
            val frac = (pos and 0xffff).toInt()
            // An 8-bit sample times a 0..255 volume stays within +-32640, for example 127 * 255 =
            // 32385.
            var sample = (a + ((b - a) * frac shr 16)) * vol
            if (releaseLeft >= 0) {
                // When the ramp is spent, the stream ends instead of mixing silence.
                if (releaseLeft == 0) {
                    finished = true
                    break
                }
                // The fade is linear: 50 frames into a 100-frame release, the sample is at half
                // level.
                sample = (sample.toLong() * releaseLeft / releaseLength).toInt()
                releaseLeft--
            }
            if (stereo) {
                // A stereo frame takes two buffer slots, so frame n starts at slot 2n.
                val at = (offset + frame) shl 1
                buffer[at] += sample
                buffer[at + 1] += sample
            } else {
                buffer[offset + frame] += sample
            }
            pos += step
            frame++
        }
        position = pos
        // Only frames actually mixed are counted; a stream that ends partway adds fewer than
        // frames.
        pcm.mixSampleCount += frame
    }
}
