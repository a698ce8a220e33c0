/*
 * Holds shared scene-loading state and moves the loaded scene onto a new region center. loadRegion
 * exits early when the center is unchanged. Otherwise it recomputes both base coordinates from the
 * center and subtracts the change from NPC and player paths, ground-item tiles, spawned locs and
 * the camera target, then clears spot-anim and projectile lists. destroy nulls the four reference
 * fields. finishMapLoad either logs out or moves the game stream into the login stream field.
 */
package client.scene

import client.audio.SfxChannel
import client.cache.Js5Index
import client.camera.CameraPitchState
import client.gfx.HighDetailMode
import client.gfx.Js5SpriteLoader
import client.i18n.GermanLocalization
import client.loc.LocSpawned
import client.login.LoginScreen
import client.map.MinimapLevel
import client.net.GameStreamConnection
import client.net.LoginStreamConnection
import client.net.Packet
import client.npc.NpcRepository
import client.obj.GroundItemState
import client.player.LocalPlayer
import client.player.PlayerArray
import client.proj.ProjectileState
import client.proj.SpotAnimEntityList

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Scene/map load state holder.
 */
object SceneLoadState {
    @OriginalMember(owner = "client!ra", name = "c", descriptor = "Lclient!ea;")
    var js5Index: Js5Index? = null

    @OriginalMember(owner = "client!ra", name = "d", descriptor = "[I")
    var terrainGroupIds: IntArray? = null

    @OriginalMember(owner = "client!ra", name = "i", descriptor = "Lclient!jd;")
    var packet: Packet? = null

    @OriginalMember(owner = "client!ra", name = "b", descriptor = "I")
    var sceneLoadState = 0

    @OriginalMember(owner = "client!ra", name = "k", descriptor = "I")
    var chatOverheadCount = 0

    @OriginalMember(owner = "client!ra", name = "l", descriptor = "I")
    var menuOptionCount = 0

    @OriginalMember(owner = "client!ra", name = "m", descriptor = "[I")
    var minimapLineOffsets: IntArray? = IntArray(1000)

    @OriginalMember(owner = "client!kc", name = "g", descriptor = "I")
    var mouseWheelRotation = 0

    @OriginalMember(owner = "client!qd", name = "Zb", descriptor = "I")
    var currentLevel = 0

    @OriginalMember(owner = "client!ja", name = "D", descriptor = "I")
    var mapBuildRetryCount = 0

    @OriginalMember(owner = "client!lf", name = "N", descriptor = "Z")
    var sceneLoadComplete = false

    @OriginalMember(owner = "client!me", name = "e", descriptor = "Z")
    var showLoadingScreen = true

    /**
     * Frees the scene load resources.
     */
    @OriginalMember(owner = "client!ra", name = "a", descriptor = "(I)V")
    fun destroy() {
        js5Index = null
        minimapLineOffsets = null
        terrainGroupIds = null
        packet = null
    }

    /**
     * Rebases the scene on a new region center, shifting entity paths, ground items and
     * spawned locs by the change of the base coordinates.
     */
    @OriginalMember(owner = "client!rc", name = "a", descriptor = "(IIIIBI)V")
    fun loadRegion(
        @OriginalArg(0) plane: Int,
        @OriginalArg(1) regionId: Int,
        @OriginalArg(2) constructY: Int,
        @OriginalArg(3) constructX: Int,
        @OriginalArg(5) flags: Int
    ) {
        // Already centered on this region (and on this level, when in high detail mode)
        if (constructX == MinimapLevel.localRegionCenterX && constructY == SceneBaseZ.localRegionCenterZ &&
            (currentLevel == plane || !HighDetailMode.highDetailMode)
        ) {
            return
        }

        // A center of -1 means no region was set yet. On that first load, the player in slot 2047
        // is left unshifted.
        val firstLoad = MinimapLevel.localRegionCenterX == -1
        currentLevel = plane
        // Outside high detail mode the level is forced to 0, which is why the early-return check
        // above ignores the plane in that mode.
        if (!HighDetailMode.highDetailMode) {
            currentLevel = 0
        }

        MinimapLevel.localRegionCenterX = constructX
        SceneBaseZ.localRegionCenterZ = constructY
        LoginScreen.gameState = 25
        LoginScreen.drawLoadingMessage(GermanLocalization.loadingText, true)
        // Both bases equal the center times 8 minus 48. For example, a center of 400 gives
        // 400*8-48 = 3152 and (400-6)*8 = 3152.
        val oldBaseX = WorldBaseCoord.baseY
        WorldBaseCoord.baseY = constructX * 8 - 48
        val oldBaseY = SceneBaseZ.baseZ
        SceneBaseZ.baseZ = (constructY - 6) * 8
        // Moving the center from 400 to 402 gives a delta of 16. Every stored scene coordinate
        // then drops by 16, so entities keep their world position.
        val deltaX = WorldBaseCoord.baseY - oldBaseX
        val deltaY = SceneBaseZ.baseZ - oldBaseY

        // Each of the 32768 NPC slots has 10 path steps shifted by whole tiles. The fine position
        // is shifted by delta*128, matching 128 fine units per tile.
        for (index in 0 until 32768) {
            val npc = NpcRepository.npcEntities!![index]
            if (npc != null) {
                for (i in 0 until 10) {
                    npc.pathY[i] -= deltaX
                    npc.pathX[i] -= deltaY
                }

                npc.fineY -= deltaX * 128
                npc.fineX -= deltaY * 128
            }
        }

        for (index in 0 until 2048) {
            val player = PlayerArray.players!![index]
            if (player != null) {
                if (!firstLoad || index != 2047) {
                    for (point in 0 until 10) {
                        player.pathY[point] -= deltaX
                        player.pathX[point] -= deltaY
                    }

                    player.fineY -= deltaX * 128
                    player.fineX -= deltaY * 128
                }
            }
        }

        LocalPlayer.currentLevel = plane
        var startX = 0
        var endX = 104
        var stepX = 1
        var startY = 0
        var endY = 104
        var stepY = 1
        // The scan direction makes each source tile get read before it is overwritten. With delta
        // 16, tile 0 copies from tile 16 before tile 16 takes tile 32. A negative delta reads
        // behind, so the loop runs from 103 down instead.
        if (deltaX < 0) {
            startX = 103
            endX = -1
            stepX = -1
        }

        if (deltaY < 0) {
            startY = 103
            endY = -1
            stepY = -1
        }

        var x = startX
        while (x != endX) {
            var y = startY
            while (y != endY) {
                val oldY = y + deltaY
                val oldX = x + deltaX

                for (level in 0 until 4) {
                    // Source tiles outside the 104x104 scene have no data, so the destination tile
                    // is cleared on all 4 levels.
                    if (oldX >= 0 && oldY >= 0 && oldX < 104 && oldY < 104) {
                        GroundItemState.groundItems!![level]!![x]!![y] = GroundItemState.groundItems!![level]!![oldX]!![oldY]
                    } else {
                        GroundItemState.groundItems!![level]!![x]!![y] = null
                    }
                }

                y += stepY
            }

            x += stepX
        }

        // Spawned locs are shifted like entities, and any that land outside 0..103 on either axis
        // are unlinked from the list.
        var spawn = LocSpawned.locSpawnList!!.head() as LocSpawned?
        while (spawn != null) {
            spawn.tileX -= deltaX
            spawn.tileZ -= deltaY
            if (spawn.tileX < 0 || spawn.tileZ < 0 || spawn.tileX >= 104 || spawn.tileZ >= 104) {
                spawn.unlink()
            }
            spawn = LocSpawned.locSpawnList!!.next() as LocSpawned?
        }

        // A zero target means none is set, so the pair is only shifted when it is nonzero. The
        // target takes deltaX and baseSceneX takes deltaY.
        if (CameraPitchState.cameraAutoWalkTarget != 0) {
            CameraPitchState.cameraAutoWalkTarget -= deltaX
            SceneBaseZ.baseSceneX -= deltaY
        }

        GroundItemState.sceneLoadPending = false
        SfxChannel.soundEffectQueueCount = 0
        // -1 matches none of the level indices 0..3 used above.
        SceneBaseZ.lastPlane = -1

        // Spot animations and projectiles are dropped rather than shifted.
        SpotAnimEntityList.spotAnimEntityList!!.clear()
        ProjectileState.projAnimEntityList!!.clear()
    }

    /**
     * Sets the scene picking and high detail flags.
     */
    @JvmStatic
    @OriginalMember(owner = "client!ue", name = "d", descriptor = "(I)V")
    fun resetSceneFlags() {
        ScenePickFlags.scenePickAltBranch = true
        HighDetailMode.highDetailMode = true
    }

    /**
     * Logs out while a chat delay is pending; otherwise enters game state 40 and hands the
     * game stream over to the login stream.
     */
    @JvmStatic
    @OriginalMember(owner = "client!jc", name = "h", descriptor = "(I)V")
    fun finishMapLoad() {
        // A pending chat delay makes the method log out instead of entering state 40.
        if (Js5SpriteLoader.chatDelay > 0) {
            LoginScreen.logout()
        } else {
            LoginScreen.gameState = 40
            // After the handover the stream is referenced only by loginStream.
            LoginStreamConnection.loginStream = GameStreamConnection.gameStream
            GameStreamConnection.gameStream = null
        }
    }
}
