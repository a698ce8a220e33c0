/*
 * Covers three ways the client starts. The command line is checked by running the client in a
 * child JVM and reading its exit code and output. An applet init only takes its parameters when
 * the code base host is accepted. SignLink requests move through their status values, and the js5
 * handshake reacts to a refused port and to a listening peer. The tests share statics on
 * GameShell, WorldConnectionConfig and Js5Connection, so each one resets what it changed.
 */
package client.boot

import client.cache.Js5Connection
import client.cache.Js5Fixture
import client.cache.Js5NetSystem
import client.net.WorldConnectionConfig
import java.applet.AppletContext
import java.applet.AppletStub
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientStartTest {

    /**
     * Starts a separate headless JVM on the same classpath, in a fresh temp directory, with stderr
     * merged into stdout. It returns the exit code and all of the output.
     */
    private fun runClient(vararg words: String): Pair<Int, String> {
        val java = System.getProperty("java.home") + "/bin/java"
        val process = ProcessBuilder(listOf(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "client.boot.Client") + words)
            .directory(Files.createTempDirectory("start").toFile())
            .redirectErrorStream(true)
            .start()
        // Reading the whole output before waitFor keeps the child from blocking on a full pipe.
        // The read only ends once the child closes its stream.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return Pair(process.exitValue(), output)
    }

    @Test
    fun aWrongWordOrCountPrintsTheUsageAndExitsNonZero() {
        val usage = "worldid live|office|local live|rc|wip lowmem|highmem free|members english|german game0|game1"
        // One word too few, and seven words with an unknown last word, must both print the usage
        // line and exit with a non-zero code.
        for (words in listOf(arrayOf("1", "live", "live", "lowmem", "free", "english"), arrayOf("1", "live", "live", "lowmem", "free", "english", "game9"))) {
            val (code, output) = runClient(*words)
            assertNotEquals(0, code, output)
            assertTrue(output.contains(usage), output)
        }
        // With a non-numeric world id the output must show a NumberFormatException.
        val (_, output) = runClient("one", "live", "live", "lowmem", "free", "english", "game0")
        assertTrue(output.contains("NumberFormatException"), output)
    }

    @Test
    fun theAppletStartsOnlyFromAHostUnderTheDomainTheCodeNames() {
        // Builds an applet whose document base and code base are both codeBase. Its parameters
        // come from a fixed map, and it has no applet context.
        fun applet(codeBase: String) = Js5Fixture.unconstructedClient().apply {
            setStub(object : AppletStub {
                override fun isActive() = true
                override fun getDocumentBase() = URL(codeBase)
                override fun getCodeBase() = URL(codeBase)
                // modewhat 67 picks cache folder 99, the tests' own.
                override fun getParameter(name: String?) = mapOf("worldid" to "7", "modewhat" to "67", "modewhere" to "2")[name]
                override fun getAppletContext(): AppletContext? = null
                override fun appletResize(width: Int, height: Int) {}
            })
        }
        try {
            WorldConnectionConfig.worldId = 0
            applet("http://127.0.0.1/").init()
            assertEquals(0, WorldConnectionConfig.worldId)
            // Accepted: the parameters are read and the code base is the server; the unconstructed applet then takes no canvas.
            runCatching { applet("http://www.game.example/").init() }
            assertEquals(7, WorldConnectionConfig.worldId)
            assertEquals("www.game.example", WorldConnectionConfig.serverHost)
        } finally {
            // clientMode is reset to 0 so that later tests do not start from the applet's mode.
            GameShell.clientMode = 0
        }
    }

    @Test
    fun signLinkRequestsGoFromPendingToDoneOrFailedAsTheHandshakePollsThem() {
        val signLink = SignLink(99)
        GameShell.signLinkInstance = signLink
        // Building SignLink(99) must already have created the cache files in folder 99: the data
        // file, idx255, random.dat and idx0 to idx15, 19 files in all.
        val files = listOf("main_file_cache.dat2", "main_file_cache.idx255", "random.dat") + (0..15).map { "main_file_cache.idx$it" }
        for (name in files) assertTrue(java.io.File("${SignLink.CACHE_FOLDER}/99", name).isFile, name)
        val ran = CountDownLatch(1)
        // A thread request starts with status 0 and moves to 1 once done, with the started Thread
        // as its result.
        val thread = signLink.submitStartThreadRequest(5, Runnable { ran.countDown() })!!
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        while (thread.status == 0) Thread.sleep(1)
        assertEquals(1, thread.status)
        assertTrue(thread.result is Thread)

        // A port nothing listens on: the socket request fails and the handshake moves to the other port.
        Js5Fixture.resetNet()
        // The port of a socket that has just been closed, so nothing listens there.
        val closed = ServerSocket(0).use { it.localPort }
        WorldConnectionConfig.serverHost = "127.0.0.1"
        WorldConnectionConfig.worldPort = closed
        WorldConnectionConfig.worldPortOverride = closed
        // The alternate port is closed + 1, and the handshake is expected to switch worldPort to
        // it after the first failure.
        WorldConnectionConfig.worldPortAlt = closed + 1
        GameShell.gameState = 0
        // A socket request to the closed port ends with status 2, the failed state.
        val refused = signLink.submitOpenSocketRequest("127.0.0.1", closed)
        while (refused.status == 0) Thread.sleep(1)
        assertEquals(2, refused.status)
        val shell = Js5Fixture.unconstructedClient()
        val end = System.currentTimeMillis() + 10000
        // Runs the handshake until it counts one reconnect attempt, for at most 10 seconds.
        while (Js5Connection.js5ReconnectAttempts == 0 && System.currentTimeMillis() < end) {
            Js5NetSystem.runJs5Handshake(shell)
            Thread.sleep(5)
        }
        assertEquals(1, Js5Connection.js5ReconnectAttempts)
        assertEquals(closed + 1, WorldConnectionConfig.worldPort)
        // After the failed attempt the handshake is back at its first step, ready to try the
        // alternate port.
        assertEquals(0, Js5Connection.js5HandshakeStep)

        // A listening peer: the request is done, its socket becomes the js5 stream.
        Js5Fixture.Peer(mutableMapOf()).use { peer ->
            Js5Fixture.handshake(peer.port)
            // A successful handshake clears the reconnect count.
            assertEquals(0, Js5Connection.js5ReconnectAttempts)
        }
        Js5Fixture.resetNet()
    }
}
