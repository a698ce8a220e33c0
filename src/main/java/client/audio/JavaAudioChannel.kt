/*
 * Writes the blocks that AudioChannel.poll mixes to a javax.sound.sampled SourceDataLine as signed
 * 16-bit little-endian PCM. init sets the channel count and format from AudioHandshakeState. open
 * sizes the line in bytes, at channels times 2 bytes per frame, and queuedFrames, capacityFrames
 * and write convert those bytes back to frames. If the line cannot be opened, a StandInAudioSink
 * takes every call instead.
 */
package client.audio

import java.awt.Component

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine

/**
 * The javax.sound.sampled back end: signed 16-bit little-endian PCM. When no line can be opened
 * the channel writes to a [StandInAudioSink] instead, so mixing still runs at the device's pace.
 */
class JavaAudioChannel : AudioChannel() {

    private var format: AudioFormat? = null
    private var line: SourceDataLine? = null
    private var bytes: ByteArray? = null
    private var channels = 1

    /** The stand-in device, when no line opened; null while a real line is in use. */
    @JvmField
    var standInSink: StandInAudioSink? = null

    private val rate: Int
        get() = if (AudioHandshakeState.audioSampleRate > 0) AudioHandshakeState.audioSampleRate else 22050

    override fun init(component: Component?) {
        channels = if (AudioHandshakeState.stereoEnabled) 2 else 1
        format = AudioFormat(rate.toFloat(), 16, channels, true, false)
    }

    override fun open(bufferSize: Int) {
        if (format == null) {
            init(null)
        }
        val frameBytes = channels * 2
        try {
            // Sizes are in bytes, so 2048 stereo frames ask for 2048 * 4 = 8192 bytes.
            val info = DataLine.Info(SourceDataLine::class.java, format, bufferSize * frameBytes)
            val opened = AudioSystem.getLine(info) as SourceDataLine
            opened.open(format, bufferSize * frameBytes)
            opened.start()
            line = opened
            standInSink = null
        } catch (e: Exception) {
            line = null
            standInSink = StandInAudioSink(rate, bufferSize)
        } catch (e: LinkageError) {
            line = null
            standInSink = StandInAudioSink(rate, bufferSize)
        }
    }

    override fun queuedFrames(): Int {
        val l = line
        if (l != null) {
            // The line's bytes minus its free bytes, in frames: with 8192 bytes and 6144 free,
            // 2048 bytes are queued, which is 512 stereo frames.
            return (l.bufferSize - l.available()) / (channels * 2)
        }
        return standInSink?.queuedFrames() ?: 0
    }

    override fun capacityFrames(): Int {
        // The line may grant a different buffer size than was asked, so capacity follows what it
        // actually holds.
        val l = line ?: return bufferSize
        return l.bufferSize / (channels * 2)
    }

    override fun write(buffer: IntArray, frames: Int) {
        val values = frames * channels
        val l = line
        if (l == null) {
            standInSink?.write(buffer, values, frames)
            return
        }
        var out = bytes
        if (out == null || out.size < values * 2) {
            out = ByteArray(values * 2)
            bytes = out
        }
        for (i in 0 until values) {
            var v = buffer[i]
            // Each value is clamped to 16 bits and then written low byte first, so 40000 becomes
            // 32767, written as 0xFF then 0x7F.
            if (v > 32767) v = 32767 else if (v < -32768) v = -32768
            out[i * 2] = v.toByte()
            out[i * 2 + 1] = (v shr 8).toByte()
        }
        l.write(out, 0, values * 2)
    }

    override fun discard() {
        line?.flush()
        standInSink?.discard()
    }

    override fun close() {
        val l = line
        // The field is cleared first, so queuedFrames and write stop using the line even if stop
        // or close throws.
        line = null
        if (l != null) {
            try {
                l.stop()
                l.close()
            } catch (e: Exception) {
            }
        }
    }
}
