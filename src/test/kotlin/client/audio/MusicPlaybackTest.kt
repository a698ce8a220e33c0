package client.audio

import client.cache.BufferedFile
import client.cache.Js5Fixture
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.camera.CameraTarget
import client.net.FileStream
import client.net.Packet
import client.scene.SceneBaseZ
import client.scene.SceneLoadState
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MusicPlaybackTest {

    /** A format-0 MIDI file: program 5, then key 60 held for one beat (the song loops). */
    private val song = Js5Fixture.bytes {
        writeInt(0x4d546864); writeInt(6); writeShort(0); writeShort(1); writeShort(96)
        val track = byteArrayOf(0, 0xc0.toByte(), 5, 0, 0x90.toByte(), 60, 100, 0x60, 0x80.toByte(), 60, 0, 0, 0xff.toByte(), 0x2f, 0)
        writeInt(0x4d54726b); writeInt(track.size); write(track)
    }

    /** Instrument 5: a looped square wave at 22050 Hz, root key 60. */
    private val instrument = Js5Fixture.bytes {
        writeInt(22050); writeByte(60); writeByte(255); writeShort(50)
        writeInt(0); writeInt(100); writeInt(100)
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
            // Archives 6 and 15 on disk, with one master index naming both.
            val songStore = Js5Fixture.openCache(dir, 6)
            SceneBaseZ.cacheFiles!![15] = BufferedFile(RandomAccessFile(File(dir, "main_file_cache.idx15"), "rw"), 5200, 0)
            val bankStore = FileStream(15, Js5MasterProvider.js5CacheFile, SceneBaseZ.cacheFiles!![15], 1000000)
            val indices = HashMap<Int, ByteArray>()
            for ((archive, store, groups) in listOf(Triple(6, songStore, songs), Triple(15, bankStore, bank))) {
                val idx = Js5Fixture.container(Js5Fixture.index(groups))
                indices[archive] = idx
                Js5NetSystem.js5MasterIndexFileStream!!.writeEntry(archive, Js5Fixture.withVersion(idx), idx.size + 2)
                for ((id, g) in groups) store.writeEntry(id, Js5Fixture.withVersion(g.first), g.first.size + 2)
            }
            SceneLoadState.packet = Packet(Js5Fixture.container(Js5Fixture.bytes {
                for (a in 0 until 16) {
                    val idx = indices[a]
                    writeInt(if (idx != null) Js5Fixture.crc(idx) else 0); writeInt(if (idx != null) 1 else 0)
                }
            }))
            Js5MasterProvider.js5MidiSongs = Js5NetSystem.createJs5Provider(6, false, false, true)
            Js5MasterProvider.js5MidiSoundbankIndex = Js5NetSystem.createJs5Provider(15, false, false, true)
            AudioMixer.sfxMixerStream = MixerPcmStream()
            if (MusicTrackState.musicMixer == null) MusicTrackState.musicMixer = MixerPcmStream()

            // Client.mainloop runs before any packet; then the music packet (opcode 55) sets song 3 at full volume.
            MusicPlayback.updateMusicPlayback()
            MusicTrackState.musicVolume = 255
            CameraTarget.pendingMidiSong = 3

            var started = false
            val end = System.currentTimeMillis() + 10000
            while (!started && System.currentTimeMillis() < end) {
                MusicPlayback.updateMusicPlayback() // mainloop
                started = MusicPlayback.loadMidiSong() // mainredraw
                if (!started) Thread.sleep(5)
            }
            assertTrue(started, "the song never started")
            assertTrue(MusicFadeState.midiPlaying)
            var peak = 0
            repeat(40) { MusicPlayback.updateMusicPlayback(); peak = maxOf(peak, mixPeak()) }
            assertTrue(peak > 100, "music peak: $peak")

            // The packet with music volume 0: the song stops at once.
            MusicTrackState.musicVolume = 0
            CameraTarget.pendingMidiSong = -1
            MusicPlayback.updateMusicPlayback()
            assertEquals(0, mixPeak())
            repeat(40) { MusicPlayback.updateMusicPlayback() }
            assertEquals(0, mixPeak())
            assertTrue(!MusicFadeState.midiPlaying)
        } finally {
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
