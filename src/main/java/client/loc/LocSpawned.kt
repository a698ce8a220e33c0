/*
 * Keeps a shared list of pending location changes, at most one per level, tile and layer, each
 * holding a new location and a snapshot of what the scene held there before. addOrUpdateLocSpawn
 * finds or creates the entry; on creation readLocSpawnState records the current occupant, and the
 * new id, shape, angle, delay and duration are then written. Each call to updateLocSpawnAnimations
 * counts delays down to put the new location into the scene, and counts durations down to put the
 * saved one back, unlinking entries that have nothing left to do. resetSpawnedLocs drops timed
 * entries and re-arms permanent ones so the next update applies them again.
 */
package client.loc

import client.util.LinkList
import client.util.Linkable
import client.world3d.World3DHost
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A pending location change on a tile, remembering the location it replaces so it can be restored.
 */
@OriginalClass("client!da")
public class LocSpawned : Linkable() {
    /**
     * Scene layer the change targets: 0 wall, 1 wall decoration, 2 location, 3 ground decoration,
     * matching the uid lookups in readLocSpawnState.
     */
    @JvmField
    @OriginalMember(owner = "client!da", name = "s", descriptor = "I")
    public var layer: Int = 0

    @JvmField
    @OriginalMember(owner = "client!da", name = "v", descriptor = "I")
    public var level: Int = 0

    @JvmField
    @OriginalMember(owner = "client!da", name = "y", descriptor = "I")
    public var shape: Int = 0

    @JvmField
    @OriginalMember(owner = "client!da", name = "z", descriptor = "I")
    public var tileX: Int = 0

    /**
     * Id of the location found in this layer when the entry was snapshotted, or -1 if the slot was
     * empty.
     */
    @JvmField
    @OriginalMember(owner = "client!da", name = "A", descriptor = "I")
    public var savedLocId: Int = 0

    @JvmField
    @OriginalMember(owner = "client!da", name = "C", descriptor = "I")
    public var savedShape: Int = 0

    @JvmField
    @OriginalMember(owner = "client!da", name = "E", descriptor = "I")
    public var savedAngle: Int = 0

    @JvmField
    @OriginalMember(owner = "client!da", name = "H", descriptor = "I")
    public var angle: Int = 0

    @JvmField
    @OriginalMember(owner = "client!da", name = "I", descriptor = "I")
    public var locId: Int = 0

    @JvmField
    @OriginalMember(owner = "client!da", name = "P", descriptor = "I")
    public var tileZ: Int = 0

    /**
     * Ticks left before the new location is applied; 0 means apply now, and -1 marks it as already
     * applied.
     */
    @JvmField
    @OriginalMember(owner = "client!da", name = "G", descriptor = "I")
    public var delay: Int = 0

    /**
     * Ticks left before the saved location is restored; -1 means the change is permanent and is
     * never reverted.
     */
    @JvmField
    @OriginalMember(owner = "client!da", name = "F", descriptor = "I")
    public var duration: Int = -1

    public companion object {
        @OriginalMember(owner = "client!gb", name = "D", descriptor = "Lclient!wd;")
        public var locSpawnList: LinkList? = LinkList()

        /**
         * Snapshots whatever currently occupies the entry's layer slot into savedLocId, savedShape
         * and savedAngle, leaving -1, 0 and 0 when the slot is empty (uid 0).
         */
        @OriginalMember(owner = "client!ad", name = "a", descriptor = "(Lclient!da;B)V")
        public fun readLocSpawnState(spawn: LocSpawned) {
            var uid = 0
            var savedShape = 0
            if (spawn.layer == 0) {
                uid = checkNotNull(World3DHost.world3D).getWallUid(spawn.level, spawn.tileX, spawn.tileZ)
            }
            if (spawn.layer == 1) {
                uid = checkNotNull(World3DHost.world3D).getDecorUid(spawn.level, spawn.tileX, spawn.tileZ)
            }
            if (spawn.layer == 2) {
                uid = checkNotNull(World3DHost.world3D).getLocationUid(spawn.level, spawn.tileX, spawn.tileZ)
            }
            var savedLocId = -1
            if (spawn.layer == 3) {
                uid = checkNotNull(World3DHost.world3D).getGroundDecorUid(spawn.level, spawn.tileX, spawn.tileZ)
            }
            var savedAngle = 0
            if (uid != 0) {
                // The uid carries the location id in 15 bits starting at bit 14, so a uid of (5
                // shl 14) or 3 gives id 5.
                savedLocId = uid shr 14 and 0x7fff
                val arrangement = checkNotNull(World3DHost.world3D).getArrangement(spawn.level, spawn.tileX, spawn.tileZ, uid)
                // The arrangement packs shape in its low 5 bits and angle in bits 6 and 7:
                // arrangement 74 gives shape 74 and 31 = 10 and angle (74 shr 6) and 3 = 1.
                savedShape = arrangement and 31
                savedAngle = arrangement shr 6 and 3
            }
            spawn.savedShape = savedShape
            spawn.savedAngle = savedAngle
            spawn.savedLocId = savedLocId
        }

        @OriginalMember(owner = "client!na", name = "c", descriptor = "(I)V")
        public fun updateLocSpawnAnimations() {
            var spawn = checkNotNull(locSpawnList).head() as LocSpawned?
            while (spawn != null) {
                // Only positive durations count down, so a permanent entry (-1) never reaches the
                // restore branch.
                if (spawn.duration > 0) {
                    spawn.duration--
                }
                if (spawn.duration == 0) {
                    // A saved id below zero skips the model check; otherwise, if the model is not
                    // loaded yet, the entry stays listed and the restore is retried on a later
                    // call.
                    if (spawn.savedLocId < 0 || LocationModelCache.isLocModelReady(spawn.savedLocId, spawn.savedShape)) {
                        LocSceneRenderer.addOrReplaceLoc(
                            spawn.savedShape,
                            spawn.layer,
                            spawn.tileX,
                            spawn.savedLocId,
                            spawn.savedAngle,
                            spawn.level,
                            spawn.tileZ,
                        )
                        spawn.unlink()
                    }
                } else {
                    if (spawn.delay > 0) {
                        spawn.delay--
                    }
                    // The change is applied only once the delay has run out, the tile lies within
                    // 1..102 on both axes, and the new model is loaded or the id is negative.
                    if (spawn.delay == 0 &&
                        spawn.tileX >= 1 &&
                        spawn.tileZ >= 1 &&
                        spawn.tileX <= 102 &&
                        spawn.tileZ <= 102
                        && (spawn.locId < 0 || LocationModelCache.isLocModelReady(spawn.locId, spawn.shape))
                    ) {
                        LocSceneRenderer.addOrReplaceLoc(
                            spawn.shape,
                            spawn.layer,
                            spawn.tileX,
                            spawn.locId,
                            spawn.angle,
                            spawn.level,
                            spawn.tileZ,
                        )
                        // Setting -1 stops a second application, since the countdown acts only on
                        // positive values and the check needs exactly 0.
                        spawn.delay = -1
                        // The entry is dropped when restoring could change nothing: both ids are
                        // -1, or id, angle and shape all equal the snapshot. Otherwise it stays
                        // listed for a later restore.
                        if (spawn.savedLocId == spawn.locId && spawn.savedLocId == -1) {
                            spawn.unlink()
                        } else if (spawn.savedLocId == spawn.locId &&
                            spawn.savedAngle == spawn.angle &&
                            spawn.shape == spawn.savedShape
                        ) {
                            spawn.unlink()
                        }
                    }
                }
                spawn = checkNotNull(locSpawnList).next() as LocSpawned?
            }
        }

        @OriginalMember(owner = "client!te", name = "a", descriptor = "(B)V")
        public fun resetSpawnedLocs() {
            var spawn = checkNotNull(locSpawnList).head() as LocSpawned?
            while (spawn != null) {
                // Timed entries are discarded, while permanent ones get delay 0 and a fresh
                // snapshot, so the next update applies them again on top of the current scene.
                if (spawn.duration != -1) {
                    spawn.unlink()
                } else {
                    spawn.delay = 0
                    readLocSpawnState(spawn)
                }
                spawn = checkNotNull(locSpawnList).next() as LocSpawned?
            }
        }

        @OriginalMember(owner = "client!ue", name = "a", descriptor = "(IIIIIIIIII)V")
        @JvmStatic
        public fun addOrUpdateLocSpawn(
            @OriginalArg(0) z: Int,
            @OriginalArg(1) delay: Int,
            @OriginalArg(2) x: Int,
            @OriginalArg(4) layer: Int,
            @OriginalArg(5) angle: Int,
            @OriginalArg(6) level: Int,
            @OriginalArg(7) duration: Int,
            @OriginalArg(8) shape: Int,
            @OriginalArg(9) locId: Int,
        ) {
            // Linear search on level, tile and layer; since a new entry is made only when none
            // matches, each key has at most one entry.
            var spawn: LocSpawned? = null
            var cursor = checkNotNull(locSpawnList).head() as LocSpawned?
            while (cursor != null) {
                if (cursor.level == level && x == cursor.tileX && z == cursor.tileZ && cursor.layer == layer) {
                    spawn = cursor
                    break
                }
                cursor = checkNotNull(locSpawnList).next() as LocSpawned?
            }
            // The snapshot is taken only when the entry is created, so repeated updates keep the
            // scene's original occupant as the value to restore.
            val spawnState = spawn ?: LocSpawned().also { newSpawn ->
                newSpawn.tileZ = z
                newSpawn.layer = layer
                newSpawn.level = level
                newSpawn.tileX = x
                readLocSpawnState(newSpawn)
                checkNotNull(locSpawnList).addTail(newSpawn)
            }
            // These five values are overwritten on both new and existing entries, so a second call
            // for the same slot replaces the pending change and restarts its timers.
            spawnState.angle = angle
            spawnState.locId = locId
            spawnState.duration = duration
            spawnState.delay = delay
            spawnState.shape = shape
        }
    }
}
