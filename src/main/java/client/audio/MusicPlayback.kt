package client.audio

import client.cache.Js5MasterProvider
import client.camera.CameraTarget
import client.friends.ClanName

/**
 * MIDI song playback. A song is a standard MIDI file (format 0 or 1) in file 0 of group `songId`
 * of archive 6 ([Js5MasterProvider.js5MidiSongs]); its notes play through the sampled
 * [MidiInstrument]s of archive 15 ([Js5MasterProvider.js5MidiSoundbankIndex]): group `program`
 * for melodic channels, group `128 + key` for the percussion channel (MIDI channel 10).
 *
 * To change the song, set [CameraTarget.pendingMidiSong] to its id (-1 for silence);
 * [ClanName.currentSongId] is the id last taken up. The old song fades out while the new one,
 * once loaded, fades in. Songs loop. All songs play through [MusicTrackState.musicMixer], which
 * is the stream of the music channel ([SfxChannel.musicChannel]), or a sub-stream of the effects
 * mixer when only one channel exists.
 */
object MusicPlayback {

    /** Fade change per tick, out of 256: a fade lasts 32 ticks. */
    private const val FADE_STEP = 8

    /** Redraws to wait for missing instruments before the song starts without them. */
    private const val INSTRUMENT_WAIT = 500

    private var started = false

    /** The effects mixer the music mixer was added to, while it has no channel of its own. */
    private var musicHost: MixerPcmStream? = null

    @JvmStatic
    fun updateMusicPlayback() {
        // Runs on every call, so channels created later still get their streams.
        connectStreams()
        if (!started) {
            // Nothing has asked for a song yet: both ids start at "none".
            started = true
            CameraTarget.pendingMidiSong = -1
            ClanName.currentSongId = -1
        }

        val wanted = CameraTarget.pendingMidiSong
        if (wanted != ClanName.currentSongId) {
            // Taken up at once, before the song loads, so the change is seen only once.
            ClanName.currentSongId = wanted
            val current = MusicTrackState.songStream
            if (current != null) {
                val oldFade = MusicFadeState.fadingStream
                // Only one song fades at a time. A song still fading out is cut off.
                if (oldFade != null) {
                    MusicTrackState.musicMixer?.removeSubStream(oldFade)
                }
                MusicFadeState.fadingStream = current
                // The next song starts from fadeVolume 0 and fades in.
                MusicTrackState.songStream = null
            }
            MusicTrackState.loadingSongId = wanted
            // Any partial load of the previous request is dropped.
            MusicTrackState.loadingSong = null
            MusicTrackState.loadAttempts = 0
        }

        val fading = MusicFadeState.fadingStream as MidiSongStream?
        if (fading != null) {
            // At 8 per tick, a full 256 fades out in 32 ticks.
            fading.fadeVolume -= FADE_STEP
            if (fading.fadeVolume <= 0) {
                MusicTrackState.musicMixer?.removeSubStream(fading)
                MusicFadeState.fadingStream = null
            }
        }
        val current = MusicTrackState.songStream as MidiSongStream?
        if (current != null && current.fadeVolume < 256) {
            // Clamped, so the fade-in stops at full volume, 256.
            current.fadeVolume = minOf(256, current.fadeVolume + FADE_STEP)
        }
        MusicFadeState.midiPlaying = current != null
    }

    /** Continues loading the requested song; true on the call that starts it playing. */
    @JvmStatic
    fun loadMidiSong(): Boolean {
        val id = MusicTrackState.loadingSongId
        if (id < 0) {
            return false
        }
        val songs = Js5MasterProvider.js5MidiSongs ?: return false
        var loading = MusicTrackState.loadingSong as LoadingSong?
        if (loading == null) {
            // The file may not be downloaded yet. Null means try again on the next call.
            val data = songs.getFile(id, 0) ?: return false
            val song = MidiSong.parse(data)
            if (song == null) {
                // Not a MIDI file: give the request up.
                MusicTrackState.loadingSongId = -1
                return false
            }
            loading = LoadingSong(song)
            MusicTrackState.loadingSong = loading
        }

        val bank = Js5MasterProvider.js5MidiSoundbankIndex
        var missing = false
        // Only instruments still missing are requested again.
        for (instrument in loading.song.instrumentsUsed) {
            if (loading.instruments[instrument] == null) {
                val loaded = if (bank != null) CameraTarget.loadMidiInstrument(instrument, bank) else null
                if (loaded == null) {
                    missing = true
                } else {
                    loading.instruments[instrument] = loaded
                }
            }
        }
        // Counts only calls with instruments missing. After 500 the song starts, and notes of
        // absent instruments stay silent.
        if (missing && ++MusicTrackState.loadAttempts < INSTRUMENT_WAIT) {
            return false
        }

        val stream = MidiSongStream(loading.song, loading.instruments)
        // Without a music mixer the stream is recorded but not heard.
        MusicTrackState.musicMixer?.addSubStream(stream)
        MusicTrackState.songStream = stream
        MusicTrackState.loadingSongId = -1
        MusicTrackState.loadingSong = null
        MusicFadeState.midiPlaying = true
        return true
    }

    /** Makes the mixers and the resampler if nobody has, and gives each channel its stream. */
    private fun connectStreams() {
        if (AudioMixer.sfxMixerStream == null) {
            AudioMixer.sfxMixerStream = MixerPcmStream()
        }
        if (AudioMixer.pcmResampler == null) {
            // Converts from the synth rate to the output rate. The synth rate is used when no
            // output rate was agreed.
            val rate = if (AudioHandshakeState.audioSampleRate > 0) AudioHandshakeState.audioSampleRate else SynthSound.SAMPLE_RATE
            AudioMixer.pcmResampler = PcmResampler(SynthSound.SAMPLE_RATE, rate)
        }
        val effects = AudioMixer.sfxMixerStream!!
        val effectsChannel = AudioMixer.audioChannel
        if (effectsChannel != null && effectsChannel.stream == null) {
            effectsChannel.stream = effects
        }
        val music = MusicTrackState.musicMixer ?: return
        val musicChannel = SfxChannel.musicChannel
        // The music channel gets the music mixer only when it is a different channel from the
        // effects one.
        if (musicChannel != null && musicChannel !== effectsChannel && musicChannel.stream == null) {
            musicChannel.stream = music
        }
        // Without a channel of its own the music plays through the effects mixer.
        val host = if (musicChannel != null && musicChannel.stream === music) null else effects
        // Also re-added when the music mixer was unlinked, for example as a finished sub-stream.
        if (host !== musicHost || (host != null && !music.isLinked)) {
            musicHost?.removeSubStream(music)
            host?.addSubStream(music)
            musicHost = host
        }
    }

    /** A parsed song waiting for its instruments. */
    private class LoadingSong(@JvmField val song: MidiSong) {
        @JvmField
        val instruments: Array<MidiInstrument?> = arrayOfNulls(256)
    }
}

/** A MIDI file's events of all tracks, in time order. */
internal class MidiSong(
    /** Ticks per quarter note; negative for SMPTE timing (see [ticksPerSecond]). */
    @JvmField val division: Int,
    @JvmField val ticks: IntArray,
    /** Channel events: status | data1 shl 8 | data2 shl 16. Tempo: TEMPO_EVENT or (microseconds per quarter shl 8). */
    @JvmField val messages: IntArray,
    @JvmField val instrumentsUsed: IntArray,
) {

    /** Ticks per second for SMPTE timing, 0 for tempo-based timing. */
    val ticksPerSecond: Int
        get() = if (division < 0) (-(division shr 8)) * (division and 0xff) else 0

    companion object {

        const val TEMPO_EVENT = 0xff

        private const val HEADER = 0x4d546864 // "MThd"
        private const val TRACK = 0x4d54726b // "MTrk"

        @JvmStatic
        fun parse(data: ByteArray): MidiSong? {
            val reader = AudioDataReader(data)
            if (reader.i32() != HEADER) {
                return null
            }
            val headerLength = reader.i32()
            // The end comes from the stated length, so longer headers have their extra bytes
            // skipped.
            val headerEnd = reader.position + headerLength
            reader.u16() // format: 0 and 1 play alike once the tracks are merged
            val trackCount = reader.u16()
            var division = reader.u16()
            if (division and 0x8000 != 0) {
                // SMPTE: the high byte is minus the frames per second, the low byte ticks per frame.
                division = division.toShort().toInt()
            }
            if (division == 0) {
                return null
            }
            reader.position = headerEnd

            val events = ArrayList<LongArray>()
            for (t in 0 until trackCount) {
                // A chunk header needs 8 bytes.
                if (reader.remaining < 8) {
                    break
                }
                val id = reader.i32()
                val length = reader.i32()
                val end = reader.position + length
                // Chunks that are not tracks are skipped by their length.
                if (id != TRACK || length < 0) {
                    reader.position = end
                    continue
                }
                readTrack(reader, end, events)
                reader.position = end
            }
            // Stable: events at the same tick keep their track order.
            events.sortBy { it[0] }

            val ticks = IntArray(events.size)
            val messages = IntArray(events.size)
            val programs = IntArray(16)
            val used = java.util.TreeSet<Int>()
            for (i in events.indices) {
                ticks[i] = events[i][0].toInt()
                val message = events[i][1].toInt()
                messages[i] = message
                // Tempo events carry no channel and need no instrument.
                if (message and 0xff == TEMPO_EVENT) {
                    continue
                }
                val channel = message and 0xf
                when (message and 0xf0) {
                    0xc0 -> programs[channel] = (message shr 8) and 0x7f
                    // A note-on with velocity 0 is a note off, so it needs no instrument.
                    0x90 -> if ((message shr 16) and 0x7f != 0) {
                        // Channel index 9 is MIDI channel 10, percussion; there the key picks the
                        // instrument.
                        used.add(if (channel == 9) 128 + ((message shr 8) and 0x7f) else programs[channel])
                    }
                }
            }
            return MidiSong(division, ticks, messages, used.toIntArray())
        }

        private fun readTrack(reader: AudioDataReader, end: Int, events: ArrayList<LongArray>) {
            var tick = 0
            var running = 0
            while (reader.position < end) {
                // Delta times add up to an absolute tick within the track.
                tick += reader.varLength()
                val first = reader.u8()
                if (first == 0xff) {
                    val type = reader.u8()
                    val length = reader.varLength()
                    val next = reader.position + length
                    // Set Tempo: 3 bytes of microseconds per quarter note. Other meta events are
                    // skipped by their length.
                    if (type == 0x51 && length >= 3) {
                        val tempo = reader.u24()
                        // Packed as TEMPO_EVENT in the low byte with the tempo above it. For
                        // example, 500000 becomes 0xff | (500000 shl 8).
                        events.add(longArrayOf(tick.toLong(), (TEMPO_EVENT or (tempo shl 8)).toLong()))
                    }
                    reader.position = next
                    // End of track.
                    if (type == 0x2f) {
                        break
                    }
                } else if (first == 0xf0 || first == 0xf7) {
                    val length = reader.varLength()
                    reader.position += length
                } else {
                    val status: Int
                    val data1: Int
                    if (first and 0x80 != 0) {
                        status = first
                        // Running status: later events of the same status may omit the status
                        // byte.
                        running = first
                        data1 = if (MidiStatusLengths.lengthOf(status) > 0) reader.u8() else 0
                    } else {
                        // A data byte with no earlier status cannot be read, so the rest of the
                        // track is dropped.
                        if (running == 0) {
                            break
                        }
                        status = running
                        data1 = first
                    }
                    if (status >= 0xf0) {
                        // System common messages: none is needed for playback.
                        continue
                    }
                    val data2 = if (MidiStatusLengths.lengthOf(status) > 1) reader.u8() else 0
                    // status | data1 shl 8 | data2 shl 16, matching MidiSong.messages.
                    events.add(longArrayOf(tick.toLong(), (status or (data1 shl 8) or (data2 shl 16)).toLong()))
                }
            }
        }
    }
}

/**
 * Plays a [MidiSong] through sampled instruments: each note is a [SoundPcmStream] in [voices],
 * stepped at the instrument's rate shifted to the note's pitch. The song loops. Its output is
 * scaled by [fadeVolume] (0..256) and [MusicTrackState.musicVolume].
 */
internal class MidiSongStream(
    private val song: MidiSong,
    private val instruments: Array<MidiInstrument?>,
) : PcmStream() {

    /** Set on the game thread by the fades, read while mixing. */
    @Volatile
    @JvmField
    var fadeVolume: Int = 0

    private val voices = MixerPcmStream()
    private val noteVoices = arrayOfNulls<SoundPcmStream>(16 * 128)
    private val noteReleases = IntArray(16 * 128)
    private val programs = IntArray(16)
    private val channelVolumes = IntArray(16) { 100 }
    private var scratch = IntArray(512)
    private var eventIndex = 0
    private var samplesToNext = 0.0
    private var samplesPerTick = 0.0

    private val outputRate: Int
        get() = if (AudioHandshakeState.audioSampleRate > 0) AudioHandshakeState.audioSampleRate else 22050

    init {
        restart()
    }

    private fun restart() {
        eventIndex = 0
        programs.fill(0)
        channelVolumes.fill(100)
        setTempo(500000)
        // The first event's tick sets the delay before it plays.
        samplesToNext = if (song.ticks.isNotEmpty()) song.ticks[0] * samplesPerTick else 0.0
    }

    private fun setTempo(microsPerQuarter: Int) {
        val perSecond = song.ticksPerSecond
        samplesPerTick = if (perSecond > 0) {
            outputRate.toDouble() / perSecond
        } else {
            // For example, 500000 µs at 22050 Hz with division 480 gives 0.5 * 22050 / 480, about
            // 22.97 samples per tick.
            microsPerQuarter.toDouble() / 1_000_000.0 * outputRate / song.division
        }
    }

    override fun firstSubStream(): PcmStream? {
        return voices
    }

    override fun nextSubStream(): PcmStream? = null

    override fun mix(buffer: IntArray, offset: Int, frames: Int, stereo: Boolean) {
        val width = if (stereo) 2 else 1
        if (scratch.size < frames * width) {
            scratch = IntArray(frames * width)
        }
        val out = scratch
        // Cleared because voices add into it.
        java.util.Arrays.fill(out, 0, frames * width, 0)

        val ticks = song.ticks
        val count = ticks.size
        // Loops only when the last event is past tick 0. A song with every event at tick 0 would
        // restart without end.
        val loops = count > 0 && ticks[count - 1] > 0
        var done = 0
        while (done < frames) {
            // Plays every event that is due before mixing further.
            while (eventIndex < count && samplesToNext <= 0.0) {
                dispatch(song.messages[eventIndex])
                eventIndex++
                if (eventIndex < count) {
                    samplesToNext += (ticks[eventIndex] - ticks[eventIndex - 1]) * samplesPerTick
                }
            }
            if (eventIndex >= count && loops) {
                // Releases all held notes so none carry over into the next pass.
                allNotesOff(-1)
                restart()
                continue
            }
            var span = frames - done
            if (eventIndex < count) {
                // Mixing stops at the next event, so events land within a sample. At least 1 frame
                // ensures progress.
                span = minOf(span, maxOf(1, Math.ceil(samplesToNext).toInt()))
            }
            voices.mix(out, done, span, stereo)
            samplesToNext -= span
            done += span
        }

        // For example, fadeVolume 256 and musicVolume 255 give 256, which after shr 8 leaves the
        // output unchanged.
        val volume = fadeVolume * MusicTrackState.musicVolume / 255
        if (volume <= 0) {
            return
        }
        val start = offset * width
        for (i in 0 until frames * width) {
            // Parsed as (out[i] * volume) shr 8, since shr binds looser than *.
            buffer[start + i] += out[i] * volume shr 8
        }
    }

    private fun dispatch(message: Int) {
        val status = message and 0xff
        if (status == MidiSong.TEMPO_EVENT) {
            // ushr leaves the tempo stored above the low byte.
            setTempo(message ushr 8)
            return
        }
        val channel = status and 0xf
        val data1 = (message shr 8) and 0x7f
        val data2 = (message shr 16) and 0x7f
        when (status and 0xf0) {
            0x80 -> noteOff(channel, data1)
            // Velocity 0 is a note off.
            0x90 -> if (data2 == 0) noteOff(channel, data1) else noteOn(channel, data1, data2)
            0xb0 -> when (data1) {
                7 -> channelVolumes[channel] = data2
                // Controller 120 is all sound off and 123 is all notes off.
                120, 123 -> allNotesOff(channel)
            }
            0xc0 -> programs[channel] = data1
        }
    }

    private fun noteOn(channel: Int, key: Int, velocity: Int) {
        // Playing a held key again releases its old voice first.
        noteOff(channel, key)
        val percussion = channel == 9
        val instrument = instruments[if (percussion) 128 + key else programs[channel]] ?: return
        val pcm = instrument.sound ?: return
        // For example, 255 * 127 * 127 / 32258 = 127 at full instrument, velocity and channel
        // volume.
        val volume = instrument.volume * velocity * channelVolumes[channel] / (127 * 127 * 2)
        val voice = SoundPcmStream(pcm, volume)
        // Percussion keeps the voice's own rate, because its key chooses the instrument.
        if (!percussion) {
            // For example, a 22050 Hz instrument rooted at 60, playing key 72, runs at 44100.
            voice.playbackRate = (instrument.sampleRate * Math.pow(2.0, (key - instrument.rootKey) / 12.0)).toInt()
        }
        // Looped instruments repeat until released.
        voice.setLoopCount(if (instrument.looped) -1 else 0)
        voices.addSubStream(voice)
        // channel * 128 + key, one slot per key per channel.
        val slot = (channel shl 7) or key
        noteVoices[slot] = voice
        // Release time in output samples; for example, 100 ms at 22050 Hz is 2205. It is never
        // less than 1.
        noteReleases[slot] = maxOf(1, (instrument.releaseMs.toLong() * outputRate / 1000).toInt())
    }

    private fun noteOff(channel: Int, key: Int) {
        val slot = (channel shl 7) or key
        val voice = noteVoices[slot] ?: return
        voice.release(noteReleases[slot])
        noteVoices[slot] = null
    }

    /** Releases every note of [channel], or of all channels for -1. */
    private fun allNotesOff(channel: Int) {
        for (slot in noteVoices.indices) {
            if (channel < 0 || slot shr 7 == channel) {
                val voice = noteVoices[slot] ?: continue
                voice.release(noteReleases[slot])
                noteVoices[slot] = null
            }
        }
    }
}
