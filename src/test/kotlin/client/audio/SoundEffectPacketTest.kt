package client.audio

import client.cache.Js5Fixture
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.net.IncomingPacketDispatcher
import client.player.LocalPlayer
import client.player.PlayerEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SoundEffectPacketTest {

    /** One sine tone at 440 Hz for 500 ms, full volume, flat envelopes (the format WaveLoader reads). */
    private val synth = Js5Fixture.bytes {
        writeByte(1)
        writeByte(2); writeShort(0); writeShort(500); writeShort(440); writeShort(440); writeByte(0)
        writeByte(100); writeByte(0)
        writeShort(0); writeShort(0)
    }

    private fun mixPeak(): Int {
        val block = IntArray(256)
        AudioMixer.sfxMixerStream!!.mix(block, 0, 256, false)
        return block.maxOf { Math.abs(it) }
    }

    /** 55 SET_SOUND_VOLUME: keep the song, music volume 255, the given effect volume. */
    private fun volume(sfx: Int) = Js5Fixture.bytes { writeByte(55); writeShort(65535); writeByte(255); writeByte(sfx); writeShort(0) }

    /** 195 PLAY_POSITIONAL_SOUND at local tile (x, z), sound group 5, heard up to 4 tiles. */
    private fun sound(x: Int, z: Int) = Js5Fixture.bytes { writeByte(195); writeByte(x); writeByte(z); writeShort(5); writeByte(4) }

    /** The ticks of GameShell.mainGameLoop: playQueuedSounds once per 20 ms tick until the queue is empty. */
    private fun ticks() {
        var n = 0
        // Capped at 60 ticks, about 1.2 s, so a sound that never leaves the queue fails the
        // assertion instead of hanging.
        while (SfxChannel.soundEffectQueueCount > 0 && n++ < 60) {
            IncomingPacketDispatcher.playQueuedSounds()
            Thread.sleep(20)
        }
    }

    @Test
    fun theSoundEffectPacketPlaysTheSynthSoundAndEffectVolumeZeroSilencesIt() {
        val oldPlayer = LocalPlayer.localPlayer
        try {
            Js5Fixture.withGameStream(mapOf(4 to mapOf(5 to Pair(Js5Fixture.container(synth), listOf("tone"))))) { server ->
                Js5MasterProvider.js5Provider = Js5NetSystem.createJs5Provider(4, false, false, true) // as GameAssetLoader.handOut
                AudioMixer.sfxMixerStream = MixerPcmStream()
                AudioMixer.pcmResampler = PcmResampler(SynthSound.SAMPLE_RATE, 22050)
                SfxChannel.soundEffectQueueCount = 0
                // 10 * 128 + 64 = 1344 on each axis puts the player at the centre of the tile.
                LocalPlayer.localPlayer = PlayerEntity().apply { fineY = 10 * 128 + 64; fineX = 10 * 128 + 64 } // local tile x 10, z 10

                // Tile (10, 11) is one tile from the player, inside the 4-tile radius, so it is
                // queued.
                Js5Fixture.receive(server, volume(127), sound(10, 11))
                assertEquals(1, SfxChannel.soundEffectQueueCount)
                ticks()
                assertEquals(0, SfxChannel.soundEffectQueueCount)
                val peak = mixPeak()
                assertTrue(peak > 5000, "near sound: $peak")

                // Beyond its radius, and at effect volume 0, nothing is queued and the mixer stays silent.
                AudioMixer.sfxMixerStream = MixerPcmStream()
                // Tile (20, 10) is 10 tiles off; volume 0 arrives before the third packet, so even
                // the player's own tile stays silent.
                Js5Fixture.receive(server, sound(20, 10), volume(0), sound(10, 10))
                assertEquals(0, SfxChannel.soundEffectQueueCount)
                ticks()
                assertEquals(0, mixPeak())
            }
        } finally {
            LocalPlayer.localPlayer = oldPlayer
            // The volume packet changed the shared effect volume; restored for later tests.
            SoundVolumeOptions.soundEffectVolume = 127
            SfxChannel.soundEffectQueueCount = 0
            Js5MasterProvider.js5Provider = null
            AudioMixer.sfxMixerStream = null
            AudioMixer.pcmResampler = null
        }
    }
}
