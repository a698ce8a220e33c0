package client.audio

import client.cache.Js5Fixture
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.camera.CameraTarget
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MusicPlaybackTest {

    /** A format-0 MIDI file: program 5, then key 60 held for one beat (the song loops). */
    private val song = Js5Fixture.bytes {
        // MThd header: length 6, format 0, one track, 96 ticks per quarter note, so the 0x60 delta
        // below is one beat.
        writeInt(0x4d546864); writeInt(6); writeShort(0); writeShort(1); writeShort(96)
        // Delta 0 program change to 5 on channel 0; delta 0 note-on key 60 at velocity 100; 96
        // ticks later note-off; then end of track (FF 2F 00).
        val track = byteArrayOf(0, 0xc0.toByte(), 5, 0, 0x90.toByte(), 60, 100, 0x60, 0x80.toByte(), 60, 0, 0, 0xff.toByte(), 0x2f, 0)
        writeInt(0x4d54726b); writeInt(track.size); write(track)
    }

    /** Instrument 5: a looped square wave at 22050 Hz, root key 60. */
    private val instrument = Js5Fixture.bytes {
        writeInt(22050); writeByte(60); writeByte(255); writeShort(50)
        writeInt(0); writeInt(100); writeInt(100)
        // Period of 50 samples: 25 at +100, then 25 at -100.
        for (i in 0 until 100) writeByte(if (i % 50 < 25) 100 else -100)
    }

    /** The peak of one 256-frame block of the effects mixer, which the music plays through without a channel of its own. */
    private fun mixPeak(): Int {
        val block = IntArray(256)
        AudioMixer.sfxMixerStream!!.mix(block, 0, 256, false)
        return block.maxOf { Math.abs(it) }
    }

    @Test
    fun theMusicPacketsSongPlaysThroughTheMixerAndVolumeZeroSilencesIt() {
        val dir = Files.createTempDirectory("music").toFile()
        Js5Fixture.resetNet()
        val songs = mapOf(3 to Pair(Js5Fixture.container(song), listOf("song")))
        val bank = mapOf(5 to Pair(Js5Fixture.container(instrument), listOf("five")))
        try {
            Js5Fixture.installOnDisk(dir, mapOf(6 to songs, 15 to bank))
            Js5MasterProvider.js5MidiSongs = Js5NetSystem.createJs5Provider(6, false, false, true)
            Js5MasterProvider.js5MidiSoundbankIndex = Js5NetSystem.createJs5Provider(15, false, false, true)
            AudioMixer.sfxMixerStream = MixerPcmStream()
            // Created only when absent, so a mixer from an earlier test is kept.
            if (MusicTrackState.musicMixer == null) MusicTrackState.musicMixer = MixerPcmStream()

            // Client.mainloop runs before any packet; then the music packet (opcode 55) sets song 3 at full volume.
            MusicPlayback.updateMusicPlayback()
            MusicTrackState.musicVolume = 255
            CameraTarget.pendingMidiSong = 3

            var started = false
            val end = System.currentTimeMillis() + 10000
            // The song may need several loop passes to load; the 10 s bound turns a stall into a
            // failed assertion instead of a hang.
            while (!started && System.currentTimeMillis() < end) {
                MusicPlayback.updateMusicPlayback() // mainloop
                started = MusicPlayback.loadMidiSong() // mainredraw
                if (!started) Thread.sleep(5)
            }
            assertTrue(started, "the song never started")
            assertTrue(MusicFadeState.midiPlaying)
            var peak = 0
            // Forty passes give the song time to reach the mixer; only the loudest block counts.
            repeat(40) { MusicPlayback.updateMusicPlayback(); peak = maxOf(peak, mixPeak()) }
            assertTrue(peak > 100, "music peak: $peak")

            // The packet with music volume 0: the song stops at once.
            MusicTrackState.musicVolume = 0
            CameraTarget.pendingMidiSong = -1
            MusicPlayback.updateMusicPlayback()
            assertEquals(0, mixPeak())
            // It stays silent after more passes, so nothing restarts the song.
            repeat(40) { MusicPlayback.updateMusicPlayback() }
            assertEquals(0, mixPeak())
            assertTrue(!MusicFadeState.midiPlaying)
        } finally {
            // Full volume with no pending song, then passes to wind playback down before the
            // providers are cleared.
            MusicTrackState.musicVolume = 255
            CameraTarget.pendingMidiSong = -1
            repeat(40) { MusicPlayback.updateMusicPlayback() }
            Js5MasterProvider.js5MidiSongs = null
            Js5MasterProvider.js5MidiSoundbankIndex = null
            AudioMixer.sfxMixerStream = null
            Js5Fixture.resetNet()
            dir.deleteRecursively()
        }
    }
}
