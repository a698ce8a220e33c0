/*
 * Works on static state owned by other objects. It places visible NPCs into the 3D scene and
 * resolves a sprite group by group and file name. It flags interface tab components for redraw
 * when they overlap a rectangle, and reports progress of the JS5 download in flight. Placement
 * writes a per-tile cycle stamp so that centred single-tile NPCs are not added twice in one pass.
 * destroy drops the model cache and minimap sprites, so later users must expect null.
 */
package client.map

import client.cache.Js5Index
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.chat.OverheadText
import client.font.FontProvider
import client.gfx.Pix32
import client.gfx.Pix8
import client.i18n.JagString
import client.login.LoginMessagePool
import client.npc.NpcEntity
import client.npc.NpcRepository
import client.player.LocalPlayer
import client.scene.SceneTileHeights3D
import client.scene.TileRenderState
import client.ui.IfType
import client.ui.InterfaceAnimation
import client.ui.InterfaceLoader
import client.util.LruCache
import client.world3d.World3DHost

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object MinimapLevel {
    @OriginalMember(owner = "client!j", name = "Lb", descriptor = "I")
    var localRegionCenterX: Int = 0

    @OriginalMember(owner = "client!j", name = "Xb", descriptor = "[Lclient!hb;")
    var minimapSprites: Array<Pix8>? = null

    @OriginalMember(owner = "client!j", name = "vb", descriptor = "Lclient!ja;")
    var modelCache: LruCache? = LruCache(64)

    @OriginalMember(owner = "client!j", name = "a", descriptor = "(IZ)V")
    fun addNpcsToScene(
        @OriginalArg(1) renderPriority: Boolean,
    ) {
        // Only NPCs whose type flag matches renderPriority are placed, so placing every NPC takes
        // one call for each flag value.
        for (npcIndex in 0 until NpcRepository.npcCount) {
            val npc = NpcRepository.npcEntities!![NpcEntity.npcSlotIndices!![npcIndex]] ?: continue
            if (!npc.isVisible) {
                continue
            }
            val type = npc.type!!
            if (renderPriority != type.hasRenderPriority) {
                continue
            }
            if (!type.isMultiNpcVisible) {
                continue
            }
            // Fine coordinates use 128 units per tile, so fineX 6464 is tile 50, and anything
            // outside the 104 by 104 tile area is skipped.
            val tileY = npc.fineY shr 7
            val tileX = npc.fineX shr 7
            if (tileY < 0 || tileY >= 104 || tileX < 0 || tileX >= 104) {
                continue
            }
            // A size-1 NPC sitting exactly at a tile centre claims that tile for the current
            // placement cycle, and a second such NPC on the same tile in the same cycle is
            // skipped.
            if (npc.size == 1 && (npc.fineY and 127) == 64 && (npc.fineX and 127) == 64) {
                if (TileRenderState.tileLastUpdateCycle!![tileY]!![tileX] == OverheadText.entityPlacementCycle) {
                    continue
                }
                TileRenderState.tileLastUpdateCycle!![tileY]!![tileX] = OverheadText.entityPlacementCycle
            }
            // 536870912 sets bit 29 and the NPC slot goes from bit 14 upward, so slot 5 gives
            // 536952832. Non-clickable types also get the sign bit from Int.MIN_VALUE.
            var slotInfo = 536870912 + (NpcEntity.npcSlotIndices!![npcIndex] shl 14)
            if (!npc.type!!.isClickable) {
                slotInfo += Int.MIN_VALUE
            }
            // Height is sampled at the NPC position for size 1 and shifted (size - 1) * 64 fine
            // units on both axes for larger NPCs. The span passed is 60 for size 1 and 124 for
            // size 2.
            World3DHost.world3D!!.addLocationSpanned(
                LocalPlayer.currentLevel,
                npc.fineY,
                npc.fineX,
                SceneTileHeights3D.getTileHeight(
                    LocalPlayer.currentLevel,
                    npc.size * 64 + npc.fineY - 64,
                    (npc.size - 1) * 64 + npc.fineX,
                ),
                (npc.size - 1) * 64 + 60,
                npc,
                npc.currentRotation,
                slotInfo,
                npc.renderSequenceBehind,
            )
        }
    }

    @OriginalMember(owner = "client!j", name = "a", descriptor = "(Lclient!ec;Lclient!ea;ZLclient!ec;)[Lclient!h;")
    fun loadPix32Sprites(
        @OriginalArg(0) groupName: JagString,
        @OriginalArg(1) index: Js5Index,
        @OriginalArg(3) fileName: JagString,
    ): Array<Pix32>? {
        // The file name is looked up inside the group found first, so both names must resolve in
        // this index.
        val groupId = index.getGroupIdByName(groupName)
        val fileId = index.getFileIdByName(fileName, groupId)
        return FontProvider.loadPix32Group(fileId, index, groupId)
    }

    @OriginalMember(owner = "client!j", name = "a", descriptor = "(IIIII)V")
    fun invalidateInterfaceRegion(
        @OriginalArg(1) x: Int,
        @OriginalArg(2) y: Int,
        @OriginalArg(3) width: Int,
        @OriginalArg(4) height: Int,
    ) {
        // Both ranges are half-open, so a component that only touches the region's edge is not
        // flagged: one at x 10 with width 20 ends before x 30.
        for (tabIndex in 0 until LoginMessagePool.tabComponentCount) {
            if (InterfaceLoader.widgetX!![tabIndex] + InterfaceLoader.tabWidgetWidths!![tabIndex] <= x) {
                continue
            }
            if (width + x <= InterfaceLoader.widgetX!![tabIndex]) {
                continue
            }
            if (Js5MasterProvider.widgetY!![tabIndex] + InterfaceAnimation.tabWidgetHeights!![tabIndex] <= y) {
                continue
            }
            if (Js5MasterProvider.widgetY!![tabIndex] < y + height) {
                IfType.widgetRedrawFlags!![tabIndex] = true
            }
        }
    }

    @OriginalMember(owner = "client!j", name = "a", descriptor = "(IIB)I")
    fun getJs5DownloadProgress(
        @OriginalArg(0) fileId: Int,
        @OriginalArg(1) indexId: Int,
    ): Int {
        // Index id goes in bit 16 and up with the file id below, the form compared against the
        // current request's key.
        val key = (fileId + (indexId shl 16)).toLong()
        if (Js5NetSystem.currentJs5Request != null && key == Js5NetSystem.currentJs5Request!!.key) {
            // Scales bytes received over the body length (buffer size minus header padding) into a
            // value that is 1 at the start and 100 at the end. Cursor 500 in a 1010-byte buffer
            // with padding 10 gives 500*99/1000 + 1 = 50.
            return Js5NetSystem.js5DownloadBuffer!!.cursor * 99 / (Js5NetSystem.js5DownloadBuffer!!.buffer!!.size - Js5NetSystem.currentJs5Request!!.headerPadding) + 1
        }
        // Reports 0 whenever no request is active or a different file is being fetched.
        return 0
    }

    @OriginalMember(owner = "client!j", name = "b", descriptor = "(B)V")
    fun destroy() {
        modelCache = null
        minimapSprites = null
    }
}
