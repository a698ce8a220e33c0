/*
 * Tests WorldListState against WorldList.worldEntries. loadWorldList fetches and decodes a list
 * served by a local HTTP server, and reorderWorldList sorts the entries by a chosen key. The fetch
 * is polled until SceneRenderData.worldSelectOpen turns true, and then the decoded, id-sorted
 * entries are checked field by field.
 */
package client.worldlist

import client.boot.GameShell
import client.boot.SignLink
import client.config.Configuration
import client.input.MouseInput
import client.scene.SceneRenderData
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorldListStateTest {

    private class World(val id: Int, val members: Boolean, val activity: String, val players: Int, val port: Int)

    /**
     * Each world is a u16 id with 0x8000 for members, the activity zero-terminated, a u16 player
     * count, the host zero-terminated and a u16 port. writeShort keeps only the low 16 bits, so -1
     * goes out as 0xFFFF.
     */
    private fun encode(worlds: List<World>): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.writeShort(worlds.size)
        for (w in worlds) {
            out.writeShort(w.id or if (w.members) 0x8000 else 0)
            out.write(w.activity.toByteArray()); out.write(0)
            out.writeShort(w.players)
            out.write("127.0.0.1".toByteArray()); out.write(0)
            out.writeShort(w.port)
        }
        return bytes.toByteArray()
    }

    private fun ids() = WorldList.worldEntries!!.map { it!!.worldId }

    @Test
    fun loadWorldListFetchesDecodesAndSortsTheList() {
        // The ids are listed as 3, 1, 2 so the final check shows that a sort took place.
        val body = encode(listOf(World(3, true, "Trade", 40, 40003), World(1, false, "", -1, 40001), World(2, false, "Minigame", 900, 40002)))
        // Port 0 lets the system pick a free port, which is read back for the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/slr.ws") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            Configuration.WORLDLIST_URL = "http://127.0.0.1:${server.address.port}/slr.ws"
            GameShell.signLinkInstance = SignLink(99)
            // The flag is cleared so the loop waits for this load.
            SceneRenderData.worldSelectOpen = false
            val deadline = System.currentTimeMillis() + 10000
            while (!SceneRenderData.worldSelectOpen && System.currentTimeMillis() < deadline) {
                WorldListState.loadWorldList()
                Thread.sleep(10)
            }
            assertTrue(SceneRenderData.worldSelectOpen)
        } finally {
            server.stop(0)
        }
        assertEquals(listOf(1, 2, 3), ids())
        val three = WorldList.worldEntries!![2]!!
        assertTrue(three.members)
        assertEquals("Trade", three.activity.toString())
        assertEquals(40, three.playerCount)
        assertEquals("127.0.0.1", three.host)
        assertEquals(40003, three.port)
    }

    @Test
    fun reorderSortsByThePickedKeyFirstAndKeepsOfflineWorldsLast() {
        WorldList.worldEntries = arrayOf(
            WorldEntry().apply { worldId = 1; playerCount = -1; index = 0 },
            WorldEntry().apply { worldId = 2; playerCount = 500; index = 1; members = true },
            WorldEntry().apply { worldId = 3; playerCount = 20; index = 2 },
            WorldEntry().apply { worldId = 4; playerCount = 500; index = 3 },
        )
        MouseInput.worldListSortKeys = intArrayOf(0, 1, 2, 3)
        WorldListState.worldListSortDirections = intArrayOf(1, 1, 1, 1)

        // The picked key 1 moves to the front of the order. With first argument 1 the player
        // counts ascend, 20 then 500, and offline world 1 (-1 players) comes last.
        WorldListState.reorderWorldList(1, 1)
        assertEquals(listOf(1, 0, 2, 3), MouseInput.worldListSortKeys!!.toList())
        assertEquals(listOf(3, 2, 4, 1), ids())

        WorldListState.reorderWorldList(0, 1)
        // First argument 0 reverses key 1 to 500, 500, 20. World 1 stays last, and worlds 2 and 4,
        // tied at 500, keep their order.
        assertEquals(listOf(2, 4, 3, 1), ids())

        // Members first, then the previous key order breaks the tie.
        WorldListState.reorderWorldList(0, 3)
        // Key 3 moves to the front while the other keys keep their previous order. World 2 is the
        // only members world.
        assertEquals(listOf(3, 1, 0, 2), MouseInput.worldListSortKeys!!.toList())
        assertEquals(listOf(2, 4, 3, 1), ids())
    }
}
