/*
 * Covers the js5 download path against a local fake peer. The tests check the first download into
 * the disk cache, a second start that reads it back, and a later start after the server's group
 * changed. Connect errors must end in the named error document, and a group that fails its CRC
 * must be fetched again. FileStream must keep entries apart on disk. Each test resets the shared
 * network state, opens the cache in a temp directory, handshakes with the peer and pumps
 * processJs5Net until the condition it waits for holds.
 */
package client.cache

import client.boot.GameShell
import client.i18n.JagString
import client.input.MouseInput
import client.net.FileStream
import client.scene.SceneBaseZ
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Js5DownloadTest {

    private val archive = 7
    /**
     * The seed is fixed, so the 1500 bytes are the same on every run.
     */
    private val big = Random(1).nextBytes(1500) // incompressible, so its container spans several blocks
    private val names = "names".toByteArray()
    /**
     * A short repeating pattern that compresses well, unlike big.
     */
    private val places = ByteArray(700) { (it % 13).toByte() }
    private val groups = mapOf(
        0 to Pair(Js5Fixture.container(big, 2), listOf("big")),
        3 to Pair(Js5Fixture.container(Js5Fixture.group(listOf(names, places)), 1), listOf("names", "places")),
    )
    private val dir: File = Files.createTempDirectory("js5").toFile()

    /**
     * Builds the peer's file map keyed as (archive shl 16) or group. The master entry under
     * 0xFF00FF is archive 255, group 255, and the archive's index sits under 255/archive, matching
     * the request log format "255/7". Each group's container is then added under 7/group.
     */
    private fun served(groups: Map<Int, Pair<ByteArray, List<String>>> = this.groups): MutableMap<Int, ByteArray> {
        val idx = Js5Fixture.container(Js5Fixture.index(groups))
        val files = mutableMapOf(0xFF00FF to Js5Fixture.master(archive, idx), (0xFF shl 16) or archive to idx)
        for ((id, g) in groups) files[(archive shl 16) or id] = g.first
        return files
    }

    /** Runs the js5 loop until `done` holds. */
    private fun pump(done: () -> Boolean): Boolean {
        // The loop polls every 2 ms for at most 10 seconds. It returns the final check, so a
        // timeout shows up as a failed assertion.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Js5NetSystem.processJs5Net()
            Thread.sleep(2)
        }
        return done()
    }

    /**
     * The order matters: the network state is cleared first, then the disk cache is opened and the
     * handshake made, and only then is the provider for the archive created.
     */
    private fun start(peer: Js5Fixture.Peer): Js5Provider {
        Js5Fixture.resetNet()
        Js5Fixture.openCache(dir, archive)
        Js5Fixture.handshake(peer.port)
        return Js5NetSystem.createJs5Provider(archive, false, false, true)
    }

    @AfterEach
    fun tearDown() {
        // Clears the network state and removes the cache directory, so the next test starts from
        // an empty disk.
        Js5Fixture.resetNet()
        dir.deleteRecursively()
    }

    @Test
    fun firstStartDownloadsIntoTheDiskCacheAndASecondStartReadsItBack() {
        Js5Fixture.Peer(served()).use { peer ->
            peer.pauseMs = 200
            val first = start(peer)
            val progress = mutableSetOf<Int>()
            // Every group, in the background queue; the progress of group 0 grows as its bytes arrive.
            assertTrue(pump { progress.add(first.getGroupProgress(0)); first.getPercentageComplete() == 100 })
            // At least one sample must fall strictly between 0 and 100.
            assertTrue(progress.any { it in 1..99 }, progress.toString())
            peer.pauseMs = 0
            assertArrayEquals(big, first.getFile(0, 0))
            assertArrayEquals(names, first.getFile(3, 0))
            // The file is found by name even though the case of the requested names differs from
            // "names" and "places".
            assertArrayEquals(places, first.getFileByName(JagString.literal("Names"), JagString.literal("PLACES")))
            // The first start asks once each for the master, the index, group 0 and group 3.
            assertEquals(listOf("255/255", "255/7", "7/0", "7/3"), peer.requests.sorted())
            // The test waits for the disk writes to land, so that the second start finds the
            // groups on disk.
            Js5Fixture.awaitDiskQueue()

            peer.requests.clear()
            val second = start(peer)
            assertTrue(pump { second.getFile(0, 0) != null && second.getFile(3, 1) != null })
            assertArrayEquals(big, second.getFile(0, 0))
            assertArrayEquals(places, second.getFile(3, 1))
            // Only the master is fetched again; the index and both groups come from the disk
            // cache.
            assertEquals(listOf("255/255"), peer.requests.toList())
            Js5Fixture.awaitDiskQueue()

            // Group 3 changes on the server: the index and that group are fetched again, group 0 is not.
            val changed = groups + (3 to Pair(Js5Fixture.container(Js5Fixture.group(listOf(places, names))), listOf("places", "names")))
            peer.files.putAll(served(changed))
            peer.requests.clear()
            val third = start(peer)
            assertTrue(pump { third.getFile(0, 0) != null && third.getFile(3, 1) != null })
            assertArrayEquals(places, third.getFile(3, 0))
            assertArrayEquals(big, third.getFile(0, 0))
            // The changed group 3 and its index are downloaded again, while group 0 is still read
            // from disk.
            assertEquals(listOf("255/255", "255/7", "7/3"), peer.requests.sorted())
        }
    }

    @Test
    fun aRefusedOrUnreachableServerOrRepeatedCrcFailuresEndInTheirErrorDocument() {
        val errors = java.io.ByteArrayOutputStream()
        val stderr = System.err
        // stderr is captured so that the name of each error document can be checked.
        System.setErr(java.io.PrintStream(errors, true))
        try {
            // Peer reply 6 must lead to js5connect_outofdate and reply 7 to js5connect_full.
            for ((reply, document) in listOf(6 to "js5connect_outofdate", 7 to "js5connect_full")) {
                Js5Fixture.Peer(mutableMapOf(), reply).use { peer ->
                    Js5Fixture.resetNet()
                    val shell = Js5Fixture.unconstructedClient()
                    assertThrows(IllegalStateException::class.java) { Js5Fixture.handshake(peer.port, shell) }
                    // A refused handshake throws and leaves gameState at 1000.
                    assertEquals(1000, GameShell.gameState)
                    assertTrue(errors.toString().contains("Error: $document "), errors.toString())
                }
            }
            Js5Fixture.resetNet()
            val unreachable = java.net.ServerSocket(0).use { it.localPort }
            assertThrows(IllegalStateException::class.java) { Js5Fixture.handshake(unreachable) }
            // An unreachable port is tried 4 times before the js5connect error.
            assertEquals(4, Js5Connection.js5ReconnectAttempts)
            assertTrue(errors.toString().contains("Error: js5connect "))

            Js5Fixture.resetNet()
            // With 4 CRC failures already counted, the next handshake ends in js5crc.
            MouseInput.js5CrcFailureCount = 4
            GameShell.gameState = 0
            Js5NetSystem.runJs5Handshake(Js5Fixture.unconstructedClient())
            assertEquals(1000, GameShell.gameState)
            assertTrue(errors.toString().contains("Error: js5crc "))
        } finally {
            // The real stderr is put back even when an assertion fails.
            System.setErr(stderr)
        }
    }

    @Test
    fun aGroupWhoseBytesFailTheCrcIsNotAcceptedAndIsAskedForAgainUnderAXorKey() {
        val files = served()
        val good = files[(archive shl 16) or 0]!!
        // Raising the last byte of group 0's container makes its CRC fail.
        files[(archive shl 16) or 0] = good.copyOf().also { it[it.size - 1]++ }
        Js5Fixture.Peer(files).use { peer ->
            val provider = start(peer)
            assertTrue(pump { provider.isIndexReady() })
            // Each pump step asks for the group, and the pump stops once the bad bytes have made
            // the connection drop.
            assertTrue(pump { provider.getFile(0, 0); Js5Connection.js5Stream == null })
            assertEquals(1, MouseInput.js5CrcFailureCount)
            // The rejected bytes are not served as the file.
            assertTrue(provider.getFile(0, 0) == null)

            // A next connection that fails at its first write is dropped and counted, not sent the key.
            java.net.ServerSocket(0).use { listener ->
                val failing = client.net.ClientStream(java.net.Socket("127.0.0.1", listener.localPort), GameShell.signLinkInstance!!)
                // The stream is closed before it is handed over, so its first write fails.
                failing.close()
                Js5NetSystem.setJs5Connection(failing, false)
            }
            assertTrue(Js5Connection.js5Stream == null)
            // That failure drops the stream and adds one connection retry.
            assertEquals(1, Js5Connection.js5ConnectionRetries)

            // The next connection asks for the group again, under a xor key, and takes the good bytes.
            peer.files[(archive shl 16) or 0] = good
            Js5Fixture.handshake(peer.port)
            assertTrue(pump { provider.getFile(0, 0) != null })
            assertArrayEquals(big, provider.getFile(0, 0))
            // The good bytes are accepted and the CRC failure count is back to 0.
            assertEquals(0, MouseInput.js5CrcFailureCount)
        }
    }

    @Test
    fun fileStreamKeepsEachEntryOnItsOwnSectorChain() {
        val store = Js5Fixture.openCache(dir, archive)
        val a = Random(2).nextBytes(1300)
        val b = Random(3).nextBytes(600)
        val longer = Random(4).nextBytes(2100)
        assertTrue(store.writeEntry(5, a, a.size))
        assertTrue(store.writeEntry(6, b, b.size))
        // Entry 5 takes over its old sectors and then carries on past entry 6's sectors; both
        // entries must still read back intact.
        assertTrue(store.writeEntry(5, longer, longer.size)) // reuses its 3 sectors, then grows past entry 6
        assertArrayEquals(longer, store.readEntry(5))
        assertArrayEquals(b, store.readEntry(6))
        // An entry that was never written reads as null.
        assertTrue(store.readEntry(9) == null)
        // Another archive's store over the same data file does not take these sectors as its own.
        val other = FileStream(archive + 1, Js5MasterProvider.js5CacheFile, SceneBaseZ.cacheFiles!![archive], 1000000)
        assertTrue(other.readEntry(5) == null)
        // A write with a length of 2000000 is refused and returns false.
        assertFalse(store.writeEntry(7, longer, 2000000))
    }
}
