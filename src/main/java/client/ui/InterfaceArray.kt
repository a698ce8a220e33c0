/*
 * Holds shared interface state and provides a few terrain-buffer helpers. The interface table is
 * indexed by group id and then by component index, and InterfaceLoader fills it. The table is
 * dropped together with the sound-effect index and the NPC index list. Closing interfaces first
 * sends a byte on the outgoing packet, then closes the qualifying component pointers and then the
 * opened interface.
 */
package client.ui

import client.cache.Js5Index
import client.cache.Js5NetSystem
import client.chat.ChatEffectCommands
import client.i18n.GermanLocalization
import client.i18n.JagString
import client.net.IncomingPacketDispatcher
import client.net.OutboundPacket
import client.scene.SceneRenderData
import client.scene.SceneTileHeights
import client.scene.SceneTileHeights3D
import client.scene.UnderlayBlend
import client.world3d.World3DHost

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object InterfaceArray {

    @OriginalMember(owner = "client!qd", name = "xc", descriptor = "I")
    public var interfaceUpdateCounter: Int = 1

    @OriginalMember(owner = "client!lc", name = "a", descriptor = "I")
    public var cameraMoveByte: Int = 0

    @OriginalMember(owner = "client!ga", name = "yb", descriptor = "I")
    @JvmField public var selectedInterfaceId: Int = 0

    /**
     * Outer index is the interface group id and inner index the file (component) id within that
     * group; groups stay null until loaded.
     */
    @OriginalMember(owner = "client!lc", name = "b", descriptor = "[[Lclient!f;")
    public var interfaces: Array<Array<IfType?>?>? = null

    @OriginalMember(owner = "client!be", name = "A", descriptor = "I")
    public var mainInterfaceId: Int = -1

    @OriginalMember(owner = "client!ha", name = "E", descriptor = "Lclient!f;")
    public var openedInterface: IfType? = null

    @OriginalMember(owner = "client!lc", name = "e", descriptor = "Lclient!ea;")
    public var js5SoundEffectsIndex: Js5Index? = null

    @OriginalMember(owner = "client!lc", name = "c", descriptor = "I")
    public var mouseClickType: Int = 0

    @OriginalMember(owner = "client!lc", name = "g", descriptor = "I")
    public var hintArrowPlayerIndex: Int = 0

    /**
     * Fixed capacity of 2000 entries.
     */
    @OriginalMember(owner = "client!lc", name = "h", descriptor = "[I")
    public var npcIndices: IntArray? = IntArray(2000)

    // Marks the area as occluded and pulls the border heights from the tiles just outside it
    @OriginalMember(owner = "client!lc", name = "a", descriptor = "(IIIII)V")
    public fun flattenTerrainArea(@OriginalArg(0) startX: Int, @OriginalArg(1) startY: Int, @OriginalArg(2) width: Int, @OriginalArg(4) height: Int) {
        // Both ranges are inclusive, so the area covers width+1 columns and height+1 rows;
        // startX=10, width=2 visits x=10, 11 and 12.
        for (x in startX..startX + width) {
            for (y in startY..startY + height) {
                // Tiles outside the 104x104 grid are skipped without error, so the area may
                // overhang the map edge.
                if (y in 0..103 && x in 0..103) {
                    // Only level 0 is touched, for both occlusion and heights.
                    IncomingPacketDispatcher.tileOcclusionMap!![0]!![y]!![x] = 127.toByte()
                    // Edge rows and columns copy the height of the neighbour just outside the
                    // area. Neighbours beyond the grid (y-1 < 0, y+1 > 103) are not read, so an
                    // edge lying on the map border keeps its own height.
                    if (startY == y && y > 0) {
                        SceneTileHeights3D.tileHeights!![0]!![y]!![x] = SceneTileHeights3D.tileHeights!![0]!![y - 1]!![x]
                    }
                    if (y == startY + height && y < 103) {
                        SceneTileHeights3D.tileHeights!![0]!![y]!![x] = SceneTileHeights3D.tileHeights!![0]!![y + 1]!![x]
                    }
                    // The column checks run after the row checks, so on a corner tile the left or
                    // right neighbour's height overwrites the value taken from the row neighbour.
                    if (startX == x && x > 0) {
                        SceneTileHeights3D.tileHeights!![0]!![y]!![x] = SceneTileHeights3D.tileHeights!![0]!![y]!![x - 1]
                    }
                    if (x == startX + width && x < 103) {
                        SceneTileHeights3D.tileHeights!![0]!![y]!![x] = SceneTileHeights3D.tileHeights!![0]!![y]!![x + 1]
                    }
                }
            }
        }
    }

    @OriginalMember(owner = "client!lc", name = "a", descriptor = "(IB)Z")
    public fun isAlpha(@OriginalArg(0) c: Int): Boolean {
        // Matches ASCII letters only: 97..122 is 'a'..'z' and 65..90 is 'A'..'Z'. Any other code
        // point, accented letters included, returns false.
        return c in 97..122 || c in 65..90
    }

    @OriginalMember(owner = "client!lc", name = "a", descriptor = "(B)V")
    public fun initTerrainBuffers() {
        // Each call replaces the arrays rather than clearing them, so previous terrain data is
        // discarded and every cell starts at zero. Most per-level grids are 105 wide while the
        // overlay and floor grids are 104.
        GermanLocalization.tileFlags = Array(4) { Array(105) { IntArray(105) } }
        SceneTileHeights.tileHeights = Array(105) { IntArray(105) }
        UnderlayBlend.underlayBlendSaturation = IntArray(104)
        UnderlayBlend.tileHueAccumulator = IntArray(104)
        IncomingPacketDispatcher.tileOcclusionMap = Array(4) { Array(105) { ByteArray(105) } }
        UnderlayBlend.underlayBlendLightness = IntArray(104)
        World3DHost.maxLevel = 99
        UnderlayBlend.terrainBlendBuffer = IntArray(104)
        SceneRenderData.tileOverlayIds = Array(4) { Array(104) { ByteArray(104) } }
        UnderlayBlend.underlayFloorData = Array(4) { Array(104) { ByteArray(104) } }
        UnderlayBlend.terrainHueAccumulator = IntArray(104)
        SceneRenderData.tileOverlayRotation = Array(4) { Array(104) { ByteArray(104) } }
        SceneRenderData.tileOverlayShape = Array(4) { Array(104) { ByteArray(104) } }
    }

    @OriginalMember(owner = "client!lc", name = "a", descriptor = "(BLclient!ec;ILclient!ec;)V")
    public fun addChatMessage(@OriginalArg(1) sender: JagString?, @OriginalArg(2) type: Int, @OriginalArg(3) text: JagString?) {
        // The parameter order differs from the callee, which takes text, type and sender, plus
        // null for its last argument.
        ChatEffectCommands.appendChatMessage(text, type, sender, null)
    }

    @OriginalMember(owner = "client!lc", name = "a", descriptor = "(I)V")
    public fun destroy() {
        // After this, the !! accesses elsewhere, such as InterfaceArray.interfaces!! in the
        // loader, throw NullPointerException until these fields are reassigned.
        js5SoundEffectsIndex = null
        interfaces = null
        npcIndices = null
    }

    @OriginalMember(owner = "client!pf", name = "e", descriptor = "(I)V")
    public fun closeInterfaces() {
        // Byte 113 is written before any local state changes, so it is queued even if no interface
        // is open.
        OutboundPacket.outPacket!!.writeByte(113)
        var p: ComponentPointer? = IfChildLookup.componentPointerTable.firstEntry() as ComponentPointer?
        while (p != null) {
            // Only pointers whose parentType is 0 or 3 are closed; all others are left in the
            // table.
            if (p.parentType == 0 || p.parentType == 3) {
                InterfaceAnimation.closeInterface(true, p)
            }
            p = IfChildLookup.componentPointerTable.nextEntry() as ComponentPointer?
        }
        // Copied to a local so the null check and the invalidation use the same reference.
        val opened = openedInterface
        if (opened != null) {
            Js5NetSystem.invalidateComponent(opened)
            openedInterface = null
        }
    }
}
