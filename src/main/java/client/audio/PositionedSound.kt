/*
 * Keeps ambient sounds tied to world positions and fades them in and out against the listener's
 * position. addLocAmbientSound turns tile coordinates into fine units (×128), builds a bounding
 * box from the loc's size and rotation, copies the loc's sound settings and appends the sound to
 * the shared positionedSounds list. updatePositionedSounds walks that list with the listener's
 * fine position and plane, measures the gap to each box, and starts, rescales or removes looping
 * and one-shot streams on the shared sfx mixer. refresh re-reads settings from multiLoc and drops
 * the looping stream when its sound id changes, so the next update loads the new one.
 */
package client.audio

import client.cache.Js5Index
import client.cache.Js5MasterProvider
import client.loc.LocType
import client.util.LinkList
import client.util.Linkable

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Ambient sound bound to a loc or other positioned sound source.
 */
@OriginalClass("client!oa")
public class PositionedSound : Linkable() {
    /**
     * Plane the sound is on.
     */
    @OriginalMember(owner = "client!oa", name = "y", descriptor = "I")
    @JvmField
    public var plane: Int = 0

    /**
     * Maximum distance from which this sound may be audible.
     */
    @OriginalMember(owner = "client!oa", name = "H", descriptor = "I")
    @JvmField
    public var maxDistance: Int = 0

    /**
     * World x coordinate of the sound origin.
     */
    @OriginalMember(owner = "client!oa", name = "X", descriptor = "I")
    @JvmField
    public var minX: Int = 0

    /**
     * World x coordinate of the sound origin plus the loc size, depending on the rotation.
     */
    @OriginalMember(owner = "client!oa", name = "v", descriptor = "I")
    @JvmField
    public var maxX: Int = 0

    /**
     * World z coordinate of the sound origin.
     */
    @OriginalMember(owner = "client!oa", name = "D", descriptor = "I")
    @JvmField
    public var minY: Int = 0

    /**
     * World z coordinate of the sound origin plus the loc size, depending on the rotation.
     */
    @OriginalMember(owner = "client!oa", name = "C", descriptor = "I")
    @JvmField
    public var maxY: Int = 0

    /**
     * Looping ambient sound effect id, or `-1` if none.
     */
    @OriginalMember(owner = "client!oa", name = "W", descriptor = "I")
    @JvmField
    public var ambientSoundId: Int = 0

    /**
     * List of sound ids to play when a sound is emitted, or `null`.
     */
    @OriginalMember(owner = "client!oa", name = "s", descriptor = "[I")
    @JvmField
    public var soundIds: IntArray? = null

    /**
     * Minimum delay between sound emissions.
     */
    @OriginalMember(owner = "client!oa", name = "r", descriptor = "I")
    @JvmField
    public var retransmitDelayMin: Int = 0

    /**
     * Maximum delay between sound emissions.
     */
    @OriginalMember(owner = "client!oa", name = "w", descriptor = "I")
    @JvmField
    public var retransmitDelayMax: Int = 0

    /**
     * Time remaining until the next sound emission.
     */
    @OriginalMember(owner = "client!oa", name = "Q", descriptor = "I")
    @JvmField
    public var retransmitCountdown: Int = 0

    /**
     * Currently playing ambient stream, or `null`.
     */
    @OriginalMember(owner = "client!oa", name = "u", descriptor = "Lclient!n;")
    @JvmField
    public var stream: SoundPcmStream? = null

    /**
     * Currently playing retransmitted stream, or `null`.
     */
    @OriginalMember(owner = "client!oa", name = "S", descriptor = "Lclient!n;")
    @JvmField
    public var secondaryStream: SoundPcmStream? = null

    /**
     * Loc type driving this positioned sound, or `null` for static sounds.
     */
    @OriginalMember(owner = "client!oa", name = "x", descriptor = "Lclient!hd;")
    @JvmField
    public var locType: LocType? = null

    /**
     * Updates cached loc sound configuration.
     */
    @OriginalMember(owner = "client!oa", name = "d", descriptor = "(I)V")
    public fun refresh() {
        // Saved so the end of the method can tell whether the looping sound id changed.
        val oldAmbientSoundId: Int = ambientSoundId
        // locType must be set before calling, or the !! throws; a null multiLoc silences the sound
        // by clearing both sound sources and zeroing the radius.
        val config: LocType? = locType!!.multiLoc
        if (config == null) {
            ambientSoundId = -1
            soundIds = null
            retransmitDelayMin = 0
            maxDistance = 0
            retransmitDelayMax = 0
        } else {
            retransmitDelayMax = config.soundDelayMax
            retransmitDelayMin = config.soundDelayMin
            ambientSoundId = config.loopSoundId
            soundIds = config.randomSoundIds
            // The radius is given in tiles and stored in fine units, for example radius 3 becomes
            // 384.
            maxDistance = config.soundRadius * 128
        }
        // The stream still plays the old id, so it is taken off the mixer and cleared; the next
        // updatePositionedSounds call sees a null stream and loads the new id if it is 0 or more.
        // A running secondaryStream is left to finish.
        if (ambientSoundId != oldAmbientSoundId && stream != null) {
            AudioMixer.sfxMixerStream!!.removeSubStream(stream!!)
            stream = null
        }
    }

    public companion object {
        /**
         * All registered positioned sounds.
         */
        @OriginalMember(owner = "client!ja", name = "A", descriptor = "Lclient!wd;")
        public var positionedSounds: LinkList? = LinkList()

        /**
         * Adds a loc-bound ambient sound.
         */
        @OriginalMember(owner = "client!kf", name = "a", descriptor = "(IILclient!hd;III)V")
        public fun addLocAmbientSound(
            @OriginalArg(1) rotation: Int,
            @OriginalArg(2) loc: LocType,
            @OriginalArg(3) plane: Int,
            @OriginalArg(4) y: Int,
            @OriginalArg(5) x: Int
        ) {
            val sound = PositionedSound()
            // Tile to fine units: tile 10 becomes 1280, the low edge of the box.
            sound.minX = x * 128
            sound.ambientSoundId = loc.loopSoundId
            sound.minY = y * 128
            sound.retransmitDelayMax = loc.soundDelayMax
            sound.soundIds = loc.randomSoundIds
            // The extents start crossed (X from sizeY, Y from sizeX) and are set to their own axes
            // only for rotations 1 and 3. Example: sizeX 2, sizeY 1, x 10, rotation 0 gives
            // extentX 1, so maxX = 11 * 128 = 1408.
            var extentY: Int = loc.sizeX
            sound.plane = plane
            sound.maxDistance = loc.soundRadius * 128
            sound.retransmitDelayMin = loc.soundDelayMin
            var extentX: Int = loc.sizeY
            if (rotation == 1 || rotation == 3) {
                extentX = loc.sizeX
                extentY = loc.sizeY
            }
            sound.maxX = (extentX + x) * 128
            sound.maxY = (extentY + y) * 128
            // Locs with multiLocIds keep a locType and have the values copied above overwritten by
            // refresh.
            if (loc.multiLocIds != null) {
                sound.locType = loc
                sound.refresh()
            }

            positionedSounds!!.addTail(sound)
            // The first emission waits a random time in [min, max); min 100 and max 300 give 100 +
            // (200 * r) truncated.
            if (sound.soundIds != null) {
                sound.retransmitCountdown =
                    sound.retransmitDelayMin +
                        (
                            (sound.retransmitDelayMax - sound.retransmitDelayMin) *
                                Math.random()
                            ).toInt()
            }
        }

        /**
         * Updates all registered ambient sounds.
         */
        @OriginalMember(owner = "client!gb", name = "a", descriptor = "(IIIII)V")
        public fun updatePositionedSounds(
            @OriginalArg(0) fineX: Int,
            @OriginalArg(1) fineY: Int,
            @OriginalArg(2) deltaTime: Int,
            @OriginalArg(4) level: Int
        ) {
            // Walks the list with head()/next() until next() returns null.
            var sound = positionedSounds!!.head() as PositionedSound?
            while (sound != null) {
                // Sounds with no looping id and no random ids are skipped, and any streams they
                // hold are left alone.
                if (sound.ambientSoundId != -1 || sound.soundIds != null) {
                    // The distance is the gap outside the box on each axis, summed, and it is 0
                    // inside. Example: fineY 1000 with minY 1280 gives 280; if fineX lies inside
                    // the box, the total stays 280.
                    var distance = 0
                    if (fineY > sound.maxY) {
                        distance = fineY - sound.maxY
                    } else if (fineY < sound.minY) {
                        distance = sound.minY - fineY
                    }

                    if (sound.maxX < fineX) {
                        distance += fineX - sound.maxX
                    } else if (sound.minX > fineX) {
                        distance += sound.minX - fineX
                    }

                    // The 64 slack lets a sound be heard up to maxDistance + 64 away. It also
                    // needs a non-zero effect volume and the listener on the same plane.
                    if (sound.maxDistance >= distance - 64 &&
                        SoundVolumeOptions.soundEffectVolume != 0 &&
                        level == sound.plane
                    ) {
                        // Points within 64 of the box count as inside, so they get full volume.
                        distance -= 64
                        if (distance < 0) {
                            distance = 0
                        }

                        // Linear falloff: maxDistance 384 and a raw distance of 280 give 216 after
                        // the slack, so volume = 168 * soundEffectVolume / 384, which is 112 for a
                        // setting of 256.
                        val volume =
                            (sound.maxDistance - distance) * SoundVolumeOptions.soundEffectVolume / sound.maxDistance
                        // A live loop only has its volume updated. Without one, the loop is loaded
                        // here, and a null wave leaves stream null so loading is tried again on
                        // the next call.
                        if (sound.stream != null) {
                            sound.stream!!.setVolumeImmediate(volume)
                        } else if (sound.ambientSoundId >= 0) {
                            val wave =
                                WaveLoader.loadWave(
                                    Js5MasterProvider.js5Provider as Js5Index,
                                    sound.ambientSoundId,
                                    0
                                )

                            if (wave != null) {
                                val pcm =
                                    wave.toPcmSound().resample(AudioMixer.pcmResampler!!)
                                val stream = PcmMixing.createStreamAtRate(pcm, volume)!!
                                // The ambient loop uses loop count -1; the one-shot emissions
                                // below use 0.
                                stream.setLoopCount(-1)
                                AudioMixer.sfxMixerStream!!.addSubStream(stream)
                                sound.stream = stream
                            }
                        }

                        // An emission that is still held gets the same volume. Once it is no
                        // longer linked, the reference is dropped so the countdown can run again;
                        // the countdown does not tick while an emission is held.
                        if (sound.secondaryStream != null) {
                            sound.secondaryStream!!.setVolumeImmediate(volume)
                            if (!sound.secondaryStream!!.isLinked) {
                                sound.secondaryStream = null
                            }
                        } else if (sound.soundIds != null) {
                            // The countdown only runs while the sound is in range, on the
                            // listener's plane and not muted.
                            sound.retransmitCountdown -= deltaTime
                            if (sound.retransmitCountdown <= 0) {
                                // Picks a random entry in [0, size).
                                val index = (Math.random() * sound.soundIds!!.size).toInt()
                                val wave =
                                    WaveLoader.loadWave(
                                        Js5MasterProvider.js5Provider as Js5Index,
                                        sound.soundIds!![index],
                                        0
                                    )

                                if (wave != null) {
                                    val pcm =
                                        wave.toPcmSound().resample(AudioMixer.pcmResampler!!)
                                    val stream = PcmMixing.createStreamAtRate(pcm, volume)!!
                                    stream.setLoopCount(0)
                                    AudioMixer.sfxMixerStream!!.addSubStream(stream)
                                    // A new random delay is set only when a wave loaded. Otherwise
                                    // the countdown stays at 0 or below, and a new pick is tried
                                    // on the next call.
                                    sound.retransmitCountdown =
                                        sound.retransmitDelayMin +
                                            (
                                                (sound.retransmitDelayMax - sound.retransmitDelayMin) *
                                                    Math.random()
                                                ).toInt()
                                    sound.secondaryStream = stream
                                }
                            }
                        }
                    } else {
                        // Out of range, on another plane or muted: both streams leave the mixer
                        // and are cleared, so coming back into range reloads the loop from the
                        // start. retransmitCountdown keeps its value.
                        if (sound.stream != null) {
                            AudioMixer.sfxMixerStream!!.removeSubStream(sound.stream!!)
                            sound.stream = null
                        }

                        if (sound.secondaryStream != null) {
                            AudioMixer.sfxMixerStream!!.removeSubStream(sound.secondaryStream!!)
                            sound.secondaryStream = null
                        }
                    }
                }

                // Moves to the next sound, whether or not this one was processed.
                sound = positionedSounds!!.next() as PositionedSound?
            }
        }
    }
}
