package client.menu

import client.boot.GameShell
import client.cache.Js5Fixture
import client.cache.Js5NetSystem
import client.cs.CS2Interpreter
import client.gfx.PixelRect
import client.gfx.SpriteGroupLoader
import client.input.MouseInput
import client.login.LoginScreen
import client.net.IncomingPacketDispatcher
import client.net.OutboundPacket
import client.obj.ObjTypeCache
import client.player.PlayerDesignDefaults
import client.scene.SceneLoadState
import client.ui.IfType
import client.ui.InterfaceAnimation
import client.ui.InterfaceArray
import java.io.DataOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Opens an interface from the stream, then uses one inventory item on another through simulated
 * mouse ticks.
 */
class InterfaceMenuTest {

    /**
     * Strings end in a zero byte, which is how these fixtures encode every text field.
     */
    private fun DataOutputStream.str(s: String) { write(s.toByteArray()); writeByte(0) }

    /** A component in the IfType layout: no parent, nothing but its type, box, [text] and the type 2 inventory fields. */
    private fun component(type: Int, y: Int, w: Int, h: Int, text: String = "", loadScript: Int = -1) = Js5Fixture.bytes {
        // The leading 0xFF is written only together with the hook bytes at the end.
        if (loadScript >= 0) writeByte(0xFF)
        writeByte(type); writeShort(0); writeShort(0); writeShort(y); writeShort(w); writeShort(h); writeShort(0xFFFF)
        writeByte(0); writeShort(0); writeShort(0); writeInt(0); writeInt(-1); writeByte(0); writeByte(0)
        writeShort(-1); writeByte(0); writeByte(0); str(text); str("")
        writeInt(-1); writeInt(-1); writeShort(-1); writeInt(0); writeByte(0); str("")
        // Type 2 components also carry inventory fields, and the last one ties the component to
        // inventory 93.
        if (type == 2) { writeByte(0); writeByte(0); writeShort(93) }
        if (loadScript >= 0) { writeByte(1); writeByte(0); writeByte(1); writeByte(0); writeInt(loadScript) } else { writeByte(0); writeByte(0); writeByte(0) }
    }

    /** Script 0: the text "Coins: " and the total of obj 0 in inventory 93 on the hooked component. */
    private val script = Js5Fixture.bytes {
        writeInt(6); repeat(4) { writeShort(0) }
        writeShort(3); str("Coins: ")
        writeShort(0); writeInt(93); writeShort(0); writeInt(0)
        writeShort(3303); writeInt(0); writeShort(4100); writeInt(0); writeShort(1300); writeInt(0)
    }

    /** Objs 0 "Coins" (stackable) and 1 "Box", each with the inventory options Use (35) and Drop (39). */
    private fun obj(name: String, stackable: Boolean) = Js5Fixture.bytes {
        writeByte(2); str(name); if (stackable) writeByte(11); writeByte(35); str("Use"); writeByte(39); str("Drop"); writeByte(0)
    }

    /** One GameInput tick with the mouse at (x, y), clicking with the left button when [click]. */
    private fun mouse(x: Int, y: Int, click: Boolean) {
        // Both the cursor and the click point are set, so hovering and clicking in the same tick
        // see one position. The click y is stored on LoginScreen.
        MouseInput.cursorX = x; MouseInput.cursorY = y; MouseInput.clickX = x; LoginScreen.clickY = y
        InterfaceArray.mouseClickType = if (click) 1 else 0
        GameInput.process()
        // Cleared so that the next tick is not taken as a click again.
        InterfaceArray.mouseClickType = 0
    }

    @Test
    fun anOpenedInterfaceRunsItsLoadHookAndUseOnAnotherItemSendsTheTargetPacket() {
        try {
            Js5Fixture.withGameStream(mapOf(
                3 to mapOf(1 to Pair(Js5Fixture.container(Js5Fixture.group(listOf(
                    component(4, 0, 200, 20, loadScript = 0), component(2, 40, 4, 1)))), listOf("main", "inventory"))),
                12 to mapOf(0 to Pair(Js5Fixture.container(script), listOf("script0"))),
                2 to mapOf(10 to Pair(Js5Fixture.container(Js5Fixture.group(listOf(obj("Coins", true), obj("Box", false)))), listOf("objs", "box"))),
            )) { server ->
                // As GameAssetLoader.handOut and its last step do.
                val interfaces = Js5NetSystem.createJs5Provider(3, false, false, true)
                IncomingPacketDispatcher.js5InterfaceIndex = interfaces
                CS2Interpreter.js5ClientScriptIndex = Js5NetSystem.createJs5Provider(12, false, false, true)
                PlayerDesignDefaults.js5ObjConfig = Js5NetSystem.createJs5Provider(2, false, false, true)
                ObjTypeCache.objTypeCache!!.clear()
                // Two slots, because interface id 1 is the one opened below.
                InterfaceArray.interfaces = arrayOfNulls(2)
                SpriteGroupLoader.js5GroupLoaded = BooleanArray(2)
                val end = System.currentTimeMillis() + 10000
                // The wait ends on a timeout without failing, and the asserts below then report
                // the failure.
                while (System.currentTimeMillis() < end && (interfaces.getFile(1, 0) == null || CS2Interpreter.js5ClientScriptIndex!!.getFile(0, 0) == null)) Thread.sleep(5)

                // 106 UPDATE_INVENTORY 93: 1000 coins, one box; then 27 OPEN_MAIN_INTERFACE 1.
                Js5Fixture.receive(server, Js5Fixture.bytes {
                    // The length is 16 = 2 (inventory) + 2 (count) + 2 times (u16 obj + u32
                    // amount).
                    writeByte(106); writeShort(16); writeShort(93); writeShort(2); writeShort(0); writeInt(1000); writeShort(1); writeInt(1)
                }, Js5Fixture.bytes { writeByte(27); writeShort(1) })
                // The load hook has already run when the open packet is handled, before any frame
                // is drawn.
                assertEquals("Coins: 1000", InterfaceArray.interfaces!![1]!![0]!!.text.toString())

                // The first whole frame: the coins have no sprite (no model), so their slot stays flagged to be drawn again.
                PixelRect.setTarget(IntArray(765 * 503), 765, 503)
                // Asks for a whole frame, so every component is drawn and flagged.
                GameShell.repaintRequested = true
                MenuBuilder.processTopLevelInterface()
                assertTrue(IfType.widgetRedrawFlags!![InterfaceArray.interfaces!![1]!![1]!!.drawSlot])

                // Hovering the coins offers Use (the default), Drop, Examine and Cancel; a click uses them.
                mouse(16, 56, false)
                // The top menu entry is the last index.
                assertEquals("Use <col=ff9040>Coins", MenuBuilder.getMenuOptionText(SceneLoadState.menuOptionCount - 1).toString())
                mouse(16, 56, true)
                assertEquals(1, InterfaceAnimation.itemSelected)

                // On the box: "Use Coins -> Box" sends 48: source uid, slot, obj; target uid, slot, obj.
                mouse(48, 56, false)
                // While an item is selected, the box offers only two entries.
                assertEquals(2, SceneLoadState.menuOptionCount)
                val out = OutboundPacket.outPacket!!
                // The cursor is rewound so that the packet sent by the next click starts at byte
                // 0.
                out.cursor = 0
                mouse(48, 56, true)
                assertArrayEquals(Js5Fixture.bytes {
                    // The uid 1 shl 16 or 1 = 65537 names interface 1, component 1, for both
                    // source and target.
                    writeByte(48); writeInt(1 shl 16 or 1); writeShort(0); writeShort(0); writeInt(1 shl 16 or 1); writeShort(1); writeShort(1)
                }, out.buffer!!.copyOf(out.cursor))
                // Using the item on a target clears the selection.
                assertEquals(0, InterfaceAnimation.itemSelected)
            }
        } finally {
            // Reset even on failure, because the interfaces, indexes, obj cache and inventory 93
            // are shared statics.
            PixelRect.releaseTarget()
            InterfaceArray.mainInterfaceId = -1
            InterfaceArray.interfaces = null
            IncomingPacketDispatcher.js5InterfaceIndex = null
            CS2Interpreter.js5ClientScriptIndex = null
            PlayerDesignDefaults.js5ObjConfig = null
            ObjTypeCache.objTypeCache!!.clear()
            client.obj.ClientInvCache.clearInv(93)
        }
    }
}
