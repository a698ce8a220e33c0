/*
 * Plays a looped ambient sound from a loc and checks its loudness as the listener moves away and
 * as the effect volume drops. The test sets up a disk-backed archive 4 that holds a synth sound,
 * the effects mixer and a resampler. It registers one ambient loc sound, and after each position
 * update it mixes one block and reads its peak. The finally block puts the shared static state
 * back, because other tests use the same mixer, provider and positioned-sound list.
 */
package client.audio

import client.cache.Js5Fixture
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.loc.LocType
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PositionedSoundTest {

    /** One sine tone at 440 Hz for 500 ms, full volume, flat envelopes. */
    private val synth = Js5Fixture.bytes {
        writeByte(1)
        writeByte(2); writeShort(0); writeShort(500); writeShort(440); writeShort(440); writeByte(0)
        writeByte(100); writeByte(0)
        writeShort(0); writeShort(0)
    }

    /** The peak of one 256-frame block of the effects mixer. */
    private fun mixPeak(): Int {
        val block = IntArray(256)
        AudioMixer.sfxMixerStream!!.mix(block, 0, 256, false)
        return block.maxOf { Math.abs(it) }
    }

    @Test
    fun anAmbientLocSoundIsSynthesisedAndMixedAndFadesWithDistanceAndVolume() {
        val dir = Files.createTempDirectory("sfx").toFile()
        Js5Fixture.resetNet()
        try {
            Js5Fixture.installOnDisk(dir, 4, mapOf(5 to Pair(Js5Fixture.container(synth), listOf("tone"))))
            Js5MasterProvider.js5Provider = Js5NetSystem.createJs5Provider(4, false, false, true)
            AudioMixer.sfxMixerStream = MixerPcmStream()
            // Resamples from the synth's own rate to 22050 Hz, the rate the mixer is fed at here.
            AudioMixer.pcmResampler = PcmResampler(SynthSound.SAMPLE_RATE, 22050)
            SoundVolumeOptions.soundEffectVolume = 127
            val loc = LocType().apply { loopSoundId = 5; soundRadius = 4 } // sound group 5, heard up to 4 tiles
            PositionedSound.addLocAmbientSound(0, loc, 0, 10, 10)
            // The listener coordinate is 10 * 128 + 64 = 1344, the middle of tile 10, so a
            // listener at (at, at) stands on the loc's tile.
            val at = 10 * 128 + 64

            // On the loc's own tile the sound is at its loudest, and its peak must pass 10000.
            PositionedSound.updatePositionedSounds(at, at, 1, 0)
            val near = mixPeak()
            assertTrue(near > 10000, "near: $near")

            // x is 11 * 128 + 64 + 256 = 1728, which is 384 units (three tiles) from the loc along
            // x and inside its radius of 4. The sound must still be heard, but below 60% of the
            // near peak.
            PositionedSound.updatePositionedSounds(11 * 128 + 64 + 256, at, 1, 0)
            val half = mixPeak()
            assertTrue(half in 1 until near * 6 / 10, "half way: $half of $near")

            // At 3344, 2000 units away, the sound is well beyond 4 tiles and the block must be
            // silent.
            PositionedSound.updatePositionedSounds(at + 2000, at, 1, 0)
            assertEquals(0, mixPeak())

            // Effect volume 0 silences the sound even on the loc's own tile.
            SoundVolumeOptions.soundEffectVolume = 0
            PositionedSound.updatePositionedSounds(at, at, 1, 0)
            assertEquals(0, mixPeak())
        } finally {
            SoundVolumeOptions.soundEffectVolume = 127
            // Clearing the list stops the loc from playing in later tests that mix the same list.
            PositionedSound.positionedSounds!!.clear()
            Js5MasterProvider.js5Provider = null
            AudioMixer.sfxMixerStream = null
            AudioMixer.pcmResampler = null
            Js5Fixture.resetNet()
            dir.deleteRecursively()
        }
    }
}
