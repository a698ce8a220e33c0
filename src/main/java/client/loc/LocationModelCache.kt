/*
 * Holds LRU caches for location types, location models and object models, along with a few shared
 * arrays and flags. It also provides helpers for rotating location sub-tile coordinates, checking
 * whether a location's model is loaded, assembling animation framesets once their files are
 * present, and detaching positioned sounds from the effects mixer. clearModelCaches empties the
 * caches; destroy nulls locModelCache among other fields, after which clearModelCaches fails its
 * checkNotNull.
 */
package client.loc

import client.anim.AnimFrameset
import client.anim.AnimFramesetCache
import client.audio.AudioMixer
import client.audio.PositionedSound
import client.cache.Js5Index
import client.util.LruCache
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Shares loaded location models, object models, animation framesets, and audio-queue helpers across location code.
 */
object LocationModelCache {
    @OriginalMember(owner = "client!ed", name = "j", descriptor = "Lclient!ja;")
    var locModelCache: LruCache? = LruCache(30)

    @OriginalMember(owner = "client!ed", name = "o", descriptor = "[J")
    var friendNameHashes: LongArray? = LongArray(200)

    @OriginalMember(owner = "client!qd", name = "Cb", descriptor = "Lclient!ja;")
    var locStaticModelCache: LruCache? = LruCache(500)

    @JvmField
    @OriginalMember(owner = "client!ga", name = "ab", descriptor = "Lclient!ja;")
    public var locTypeCache: LruCache? = LruCache(64)

    @OriginalMember(owner = "client!gf", name = "g", descriptor = "Lclient!ja;")
    var objModelCache: LruCache? = LruCache(50)

    @OriginalMember(owner = "client!ed", name = "t", descriptor = "[Z")
    var orbEnabled: BooleanArray? = BooleanArray(5)

    @OriginalMember(owner = "client!fa", name = "D", descriptor = "Z")
    var lowMemory: Boolean = false

    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(I)V")
    fun destroy() {
        orbEnabled = null
        friendNameHashes = null
        locModelCache = null
    }

    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(IIII)I")
    fun rotateLocX(
        @OriginalArg(1) rotation: Int,
        @OriginalArg(2) x: Int,
        @OriginalArg(3) z: Int,
    ): Int {
        // Only the low two bits count, so rotation 5 acts like 1. Coordinates are taken within an
        // 8-wide grid: rotation 1 with x=2, z=3 gives 7-3 = 4.
        val direction = rotation and 3
        return when (direction) {
            0 -> x
            1 -> 7 - z
            2 -> 7 - x
            else -> z
        }
    }

    @OriginalMember(owner = "client!ge", name = "v", descriptor = "(I)V")
    @JvmStatic
    fun clearModelCaches() {
        checkNotNull(locTypeCache).clear()
        checkNotNull(locStaticModelCache).clear()
        checkNotNull(locModelCache).clear()
        checkNotNull(AnimFramesetCache.locSoftwareModelCache).clear()
    }

    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(Z)V")
    fun clearPositionedSounds() {
        // Each stream is removed from the effects mixer before the list is cleared, so no sound
        // keeps playing without its request.
        var soundRequest = checkNotNull(PositionedSound.positionedSounds).head() as PositionedSound?
        while (soundRequest != null) {
            if (soundRequest.stream != null) {
                checkNotNull(AudioMixer.sfxMixerStream).removeSubStream(checkNotNull(soundRequest.stream))
                soundRequest.stream = null
            }
            if (soundRequest.secondaryStream != null) {
                checkNotNull(AudioMixer.sfxMixerStream).removeSubStream(checkNotNull(soundRequest.secondaryStream))
                soundRequest.secondaryStream = null
            }
            soundRequest = checkNotNull(PositionedSound.positionedSounds).next() as PositionedSound?
        }
        checkNotNull(PositionedSound.positionedSounds).clear()
    }

    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(BII)Z")
    fun isLocModelReady(@OriginalArg(1) locId: Int, @OriginalArg(2) shape: Int): Boolean {
        var modelShape = shape
        val locType = LocType.getLocType(locId)
        // Shape 11 is checked as 10 and shapes 5 through 8 as 4, so shape 7 uses the same model
        // readiness check as shape 4.
        if (modelShape == 11) {
            modelShape = 10
        }
        if (modelShape in 5..8) {
            modelShape = 4
        }
        return locType.isModelReadyForType(modelShape)
    }

    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(BLclient!ea;Lclient!ea;ZI)Lclient!rc;")
    fun loadAnimFrameset(
        @OriginalArg(1) skeletonIndex: Js5Index,
        @OriginalArg(2) frameIndex: Js5Index,
        @OriginalArg(4) groupId: Int,
    ): AnimFrameset? {
        // Every frame file and the skeleton it names must be present. The loop does not stop at
        // the first miss, so all files are looked up on each call.
        val frameFileIds = frameIndex.getFileIds(groupId)
        var ready = frameIndex.isIndexReady()
        for (frameFileId in frameFileIds) {
            val frameBuffer = frameIndex.getFileFlat(frameFileId, groupId)
            if (frameBuffer == null) {
                ready = false
            } else {
                // The skeleton id is the first two bytes read big-endian: bytes 0x01 and 0x02 give
                // 258.
                val skeletonId = (frameBuffer[1].toInt() and 0xFF) or ((frameBuffer[0].toInt() and 0xFF) shl 8)
                val skeletonBuffer = skeletonIndex.getFileFlat(0, skeletonId)
                if (skeletonBuffer == null) {
                    ready = false
                }
            }
        }
        // Returns null while anything is missing, so callers can retry later; a failure while
        // constructing the frameset also yields null.
        if (!ready) {
            return null
        }
        return try {
            AnimFrameset(frameIndex, skeletonIndex, groupId, false)
        } catch (ex: Exception) {
            null
        }
    }

}
