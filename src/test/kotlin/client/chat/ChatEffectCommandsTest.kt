/*
 * Tests ChatEffectCommands.processCommand against the outgoing packet buffer and the flags it
 * changes. A fresh 5000-byte PacketBit before each test lets sent() return exactly the bytes
 * written. The fps overlay is also cleared so earlier tests do not leak into the checks. Player
 * rights decide whether a debug command acts. The command is sent at rights 0 and at rights 2,
 * except ::coords, which writes nothing.
 */
package client.chat

import client.boot.GameShell
import client.gfx.SpriteGroupLoader
import client.i18n.JagString
import client.net.OutboundPacket
import client.net.PacketBit
import client.net.WorldConnectionConfig
import client.obj.ObjTypeCache
import client.scene.SceneCollisionMaps
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ChatEffectCommandsTest {

    private fun sent(): ByteArray = OutboundPacket.outPacket!!.buffer!!.copyOf(OutboundPacket.outPacket!!.cursor)

    private fun command(text: String) = ChatEffectCommands.processCommand(JagString.literal(text))

    @BeforeEach
    fun reset() {
        OutboundPacket.outPacket = PacketBit(5000)
        GameShell.fpsOverlay = false
    }

    @Test
    fun aCommandIsSentAsOpcode89WithoutItsColons() {
        WorldConnectionConfig.playerRights = 0
        command("::fpson")
        // The frame is opcode 89, a size byte of 6 (five letters plus the terminator), the text
        // without its "::" and a 0 terminator.
        assertArrayEquals(byteArrayOf(89, 6) + "fpson".toByteArray() + 0, sent())
        // Debug commands need rights 2.
        assertFalse(GameShell.fpsOverlay)
    }

    @Test
    fun debugCommandsActForRights2AndAreStillSent() {
        WorldConnectionConfig.playerRights = 2
        // FPSON in capitals still acts, so the command is matched whatever its case.
        command("::FPSON")
        assertTrue(GameShell.fpsOverlay)
        assertEquals(89, sent()[0].toInt())

        command("::rect_debug 5")
        assertEquals(5, SpriteGroupLoader.rectDebug)
        // The newest chat message sits at index 0.
        assertEquals("rect_debug=5", OverheadText.chatMessages!![0].toString())
    }

    @Test
    fun coordsTogglesAndIsNotSent() {
        WorldConnectionConfig.playerRights = 2
        val before = ObjTypeCache.debugMenuCoords
        command("::coords")
        assertEquals(!before, ObjTypeCache.debugMenuCoords)
        assertEquals(0, sent().size)
    }

    @Test
    fun noclipClearsEveryFlagButTheBorder() {
        WorldConnectionConfig.playerRights = 2
        val map = SceneCollisionMaps.sceneCollisionMaps!![1]!!
        // Row 0 lies on the map border and row 50 inside it; after noclip only the border keeps
        // its 7.
        map.flags[0][50] = 7
        map.flags[50][50] = 7
        command("::noclip")
        assertEquals(7, map.flags[0][50])
        assertEquals(0, map.flags[50][50])
    }
}
