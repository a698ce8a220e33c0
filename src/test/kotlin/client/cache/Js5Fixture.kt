package client.cache

import client.boot.Client
import client.boot.GameShell
import client.net.FileStream
import client.net.GameStreamConnection
import client.net.Packet
import client.net.WorldConnectionConfig
import client.proj.ProjectileState
import client.scene.SceneBaseZ
import client.scene.SceneLoadState
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.util.zip.CRC32
import java.util.zip.GZIPOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream

/** js5 test data in the formats the client reads, a disk cache over temp files, and a js5 peer. */
object Js5Fixture {

    /**
     * Runs the writer against a fresh buffer and returns every byte it wrote.
     */
    fun bytes(write: DataOutputStream.() -> Unit): ByteArray = ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()

    /** A container: compression 0 none, 1 bzip2 (without its "BZh1" header), 2 gzip. */
    fun container(data: ByteArray, compression: Int = 0): ByteArray = bytes {
        // Compressed layout: type byte, packed length, unpacked length, packed bytes. Uncompressed
        // layout: type byte 0, length, data.
        if (compression != 0) {
            val b = ByteArrayOutputStream()
            (if (compression == 1) BZip2CompressorOutputStream(b, 1) else GZIPOutputStream(b)).use { it.write(data) }
            // Bzip2 output at block size 1 starts with the four bytes "BZh1". They are cut off
            // here, as the container stores the stream without them.
            val packed = b.toByteArray().let { if (compression == 1) it.copyOfRange(4, it.size) else it }
            writeByte(compression); writeInt(packed.size); writeInt(data.size); write(packed)
        } else {
            writeByte(0); writeInt(data.size); write(data)
        }
    }

    /** Several files in one group, each split over two chunks. */
    fun group(files: List<ByteArray>): ByteArray = bytes {
        // Each file is split at size / 2. A 5-byte file gives chunks of 2 and 3 bytes; a 1-byte
        // file gives chunks of 0 and 1.
        val halves = files.map { it.size / 2 }
        files.forEachIndexed { i, f -> write(f, 0, halves[i]) }
        files.forEachIndexed { i, f -> write(f, halves[i], f.size - halves[i]) }
        // The sizes come after all the data, one list per chunk, each delta-coded against the
        // previous file in that chunk. Files of 5 and 3 bytes give 2, -1 for chunk 0 and 3, -1 for
        // chunk 1.
        for (c in 0 until 2) {
            var prev = 0
            files.forEachIndexed { i, f -> val n = if (c == 0) halves[i] else f.size - halves[i]; writeInt(n - prev); prev = n }
        }
        // The chunk count is the last byte, so a reader can find the size table from the end.
        writeByte(2)
    }

    /** A sprite group file: [frames] frames of [w] x [h] pixels in [rgb], clear (palette index 0) where [clear] (x, y). */
    fun sprite(w: Int, h: Int, rgb: Int, frames: Int = 1, clear: (Int, Int) -> Boolean = { _, _ -> false }): ByteArray = bytes {
        // Each frame starts with a 0 byte, then holds one palette index per pixel, row by row.
        // Index 1 is the colour and 0 is clear.
        repeat(frames) { writeByte(0); for (y in 0 until h) for (x in 0 until w) writeByte(if (clear(x, y)) 0 else 1) }
        // Writes the 24-bit colour as a high byte and then the low 16 bits, so 0xFF8040 becomes
        // FF, 80 40.
        writeByte(rgb shr 16); writeShort(rgb)
        writeShort(w); writeShort(h); writeByte(1)
        // Offsets 0 and 0, then widths and heights, each written once per frame in that order. The
        // frame count follows as the final short.
        for (v in listOf(0, 0, w, h)) repeat(frames) { writeShort(v) }
        writeShort(frames)
    }

    /**
     * CRC32 cut to a signed Int, the form the index and master index store.
     */
    fun crc(b: ByteArray): Int = CRC32().also { it.update(b) }.value.toInt()

    /**
     * Lower-cased first, so a lookup matches whatever the case.
     */
    fun hash(name: String): Int = name.lowercase().hashCode()

    /**
     * A named protocol-6 index of `groups` (group id -> (container, file names; the first also names
     * the group, and the file of a one-file group is named "", as a sprite group's is)), every version 1.
     */
    fun index(groups: Map<Int, Pair<ByteArray, List<String>>>): ByteArray = bytes {
        val ids = groups.keys.sorted()
        // Protocol 6, the index's own version, flags 1 (named), then the group count.
        writeByte(6); writeInt(1); writeByte(1); writeShort(ids.size)
        var last = 0
        // Group ids are delta-coded, so ids 6 and 12 are written as 6, 6.
        for (id in ids) { writeShort(id - last); last = id }
        for (id in ids) writeInt(hash(groups[id]!!.second[0]))
        // The crc covers the container exactly as given, without the version trailer that disk
        // entries get.
        for (id in ids) writeInt(crc(groups[id]!!.first))
        for (id in ids) writeInt(1)
        for (id in ids) writeShort(groups[id]!!.second.size)
        // File ids are deltas of 0 then 1, which gives ids 0, 1, 2, and so on.
        for (id in ids) groups[id]!!.second.indices.forEach { writeShort(if (it == 0) 0 else 1) }
        // A one-file group stores "" as its file's name, as a sprite group's file is named.
        for (id in ids) groups[id]!!.second.forEach { writeInt(hash(if (groups[id]!!.second.size == 1) "" else it)) }
    }

    /** The master index (archives 0..15; the crc of `archiveIndex` for `archive`, version 1). */
    fun master(archive: Int, archiveIndex: ByteArray): ByteArray = container(bytes {
        // Archives other than `archive` get crc 0 and version 0.
        for (a in 0 until 16) { writeInt(if (a == archive) crc(archiveIndex) else 0); writeInt(if (a == archive) 1 else 0) }
    })

    /** Opens (or reopens) a disk cache in `dir` as the client does at start; returns the archive's store. */
    fun openCache(dir: File, archive: Int): FileStream {
        // Each call opens fresh handles on the same files. The client statics end up pointing at
        // the latest ones.
        fun f(name: String) = BufferedFile(RandomAccessFile(File(dir, name), "rw"), 5200, 0)
        Js5MasterProvider.js5CacheFile = f("main_file_cache.dat2")
        // The client's cacheFiles array must already exist; this only fills one slot.
        SceneBaseZ.cacheFiles!![archive] = f("main_file_cache.idx$archive")
        // Store 255 holds each archive's index under the archive's id.
        Js5NetSystem.js5MasterIndexFileStream = FileStream(255, Js5MasterProvider.js5CacheFile, f("main_file_cache.idx255"), 500000)
        return FileStream(archive, Js5MasterProvider.js5CacheFile, SceneBaseZ.cacheFiles!![archive], 1000000)
    }

    /** Disk entries carry a u16 version trailer. */
    fun withVersion(c: ByteArray, version: Int = 1) = c + byteArrayOf((version shr 8).toByte(), version.toByte())

    /** Puts archives (id -> groups) on disk and the master index in memory, so providers load without the network. */
    fun installOnDisk(dir: File, archives: Map<Int, Map<Int, Pair<ByteArray, List<String>>>>) {
        val indices = HashMap<Int, ByteArray>()
        for ((archive, groups) in archives) {
            val store = openCache(dir, archive)
            // The same container bytes are both stored and hashed for the master index. The crcs
            // match only if they stay identical.
            val idx = container(index(groups))
            indices[archive] = idx
            Js5NetSystem.js5MasterIndexFileStream!!.writeEntry(archive, withVersion(idx), idx.size + 2)
            for ((id, g) in groups) store.writeEntry(id, withVersion(g.first), g.first.size + 2)
        }
        // Putting the master index in memory means the client never asks the network for it.
        SceneLoadState.packet = Packet(container(bytes {
            for (a in 0 until 16) {
                val idx = indices[a]
                writeInt(if (idx != null) crc(idx) else 0); writeInt(if (idx != null) 1 else 0)
            }
        }))
    }

    /**
     * Shorthand for a single archive.
     */
    fun installOnDisk(dir: File, archive: Int, groups: Map<Int, Pair<ByteArray, List<String>>>) = installOnDisk(dir, mapOf(archive to groups))

    /** Runs [body] with `archives` on disk and the client's game stream open (the server's end handed in), then closes both. */
    fun withGameStream(archives: Map<Int, Map<Int, Pair<ByteArray, List<String>>>>, body: (java.net.Socket) -> Unit) {
        val dir = java.nio.file.Files.createTempDirectory("game").toFile()
        // Port 0 lets the system pick a free port.
        val listener = ServerSocket(0)
        // Clears state left by an earlier test, and again in finally so this test leaves none
        // behind.
        resetNet()
        try {
            installOnDisk(dir, archives)
            body(openGameStream(listener))
        } finally {
            // The client's end is closed before the listener and temp dir go.
            GameStreamConnection.gameStream?.close()
            GameStreamConnection.gameStream = null
            listener.close()
            resetNet()
            dir.deleteRecursively()
        }
    }

    /** Points the client's game stream at [listener] and returns the server's end. */
    fun openGameStream(listener: ServerSocket): java.net.Socket {
        // Reuses the shell's SignLink if one exists. A new one is made only when none is set.
        val signLink = GameShell.signLinkInstance ?: client.boot.SignLink(99).also { GameShell.signLinkInstance = it }
        GameStreamConnection.gameStream = client.net.ClientStream(java.net.Socket("127.0.0.1", listener.localPort), signLink)
        // The connect above completes from the listen backlog, so accepting afterwards on the same
        // thread does not block.
        return listener.accept()
    }

    /** Sends framed game packets over a fake game stream and reads each through IncomingPacketDispatcher.readPacket. */
    fun receive(server: java.net.Socket, vararg packets: ByteArray) {
        for (p in packets) {
            // Each packet is written and read before the next is sent, so one successful
            // readPacket consumes exactly that packet.
            server.getOutputStream().apply { write(p); flush() }
            val end = System.currentTimeMillis() + 5000
            // readPacket returns false until a whole packet has arrived. The poll gives up after 5
            // seconds and names the opcode.
            while (!client.net.IncomingPacketDispatcher.readPacket()) {
                check(System.currentTimeMillis() < end) { "packet ${p[0].toInt() and 0xff} not read" }
                Thread.sleep(2)
            }
        }
    }

    /** Clears the js5 queues and connection state the earlier tests may have left. */
    fun resetNet() {
        Js5Connection.js5Stream?.close()
        Js5Connection.js5Stream = null
        Js5Connection.js5HandshakeStep = 0
        Js5Connection.js5ConnectionRetries = 0
        Js5Connection.js5ReconnectAttempts = 0
        Js5Connection.js5XorCipherKey = 0
        GameStreamConnection.serverTimeoutCycles = 0
        // Fresh queues and tables, so a request left pending by an earlier test is never served
        // into this one.
        Js5NetSystem.js5ProviderSlots = arrayOfNulls(256)
        Js5NetSystem.js5PriorityPendingTable = client.util.HashTable(4096)
        Js5NetSystem.js5PriorityActiveTable = client.util.HashTable(32)
        Js5NetSystem.js5NormalPendingQueue = client.util.DoublyLinkList()
        Js5NetSystem.js5NormalPendingTable = client.util.HashTable(4096)
        Js5NetSystem.js5NormalActiveTable = client.util.HashTable(4096)
        Js5NetSystem.js5PriorityPendingCount = 0
        Js5NetSystem.js5PriorityActiveCount = 0
        Js5NetSystem.js5NormalPendingCount = 0
        Js5NetSystem.js5NormalActiveCount = 0
        Js5NetSystem.currentJs5Request = null
        client.input.MouseInput.js5CrcFailureCount = 0
        // With no master index held, the next install or js5 fetch has to supply it.
        SceneLoadState.packet = null
    }

    /** Waits until the disk queue has written everything. */
    fun awaitDiskQueue() {
        val list = ProjectileState.diskRequestQueue!!
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            // The head is read under the list's lock because the disk thread changes the list. A
            // null head counts as drained.
            if (synchronized(list) { list.head() } == null) return
            Thread.sleep(20)
        }
        throw AssertionError("disk queue not drained")
    }

    /**
     * A Client whose constructor never ran: an Applet cannot be built headless, and the code under
     * test only passes the shell through (or calls it on paths these tests do not take).
     */
    fun unconstructedClient(): Client {
        // Looked up by reflection. allocateInstance runs no constructor or field initialiser, so
        // every field keeps its default.
        val f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = f.get(null)
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, Client::class.java) as Client
    }

    /** Polls the handshake as the client loop does until the js5 stream is set. */
    fun handshake(port: Int, shell: Client = unconstructedClient()) {
        if (GameShell.signLinkInstance == null) GameShell.signLinkInstance = client.boot.SignLink(99)
        WorldConnectionConfig.serverHost = "127.0.0.1"
        WorldConnectionConfig.worldPort = port
        WorldConnectionConfig.worldPortAlt = port
        // Every port points at the peer, so whichever one the client picks reaches it.
        WorldConnectionConfig.worldPortOverride = port
        GameShell.gameState = 0
        val end = System.currentTimeMillis() + 10000
        // Also stops when the state turns 1000; the check below then reports no connection.
        while (Js5Connection.js5Stream == null && GameShell.gameState != 1000 && System.currentTimeMillis() < end) {
            Js5NetSystem.runJs5Handshake(shell)
            Thread.sleep(5)
        }
        check(Js5Connection.js5Stream != null) { "no js5 connection" }
    }

    /**
     * A js5 peer on a free loopback port: checks the handshake (15, revision 468), answers `reply`
     * (0 accepts; anything else is a refusal and ends the connection), and
     * serves `files` (key archive shl 16 or group -> container) in 512-byte blocks, each block after
     * the first starting with 0xFF, xored with the key of a key message (4). Every request is
     * recorded as "archive/group".
     */
    class Peer(val files: MutableMap<Int, ByteArray>, private val reply: Int = 0) : AutoCloseable {
        val server = ServerSocket(0)
        /**
         * Appended on serving threads and read by the test thread, so the list is synchronized.
         */
        val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
        val port get() = server.localPort

        /** A pause after the first 100 bytes of each response, so a transfer can be seen half done. */
        @Volatile var pauseMs = 0L

        init {
            Thread {
                while (!server.isClosed) {
                    // accept throws once the server is closed, which ends this thread.
                    val socket = try { server.accept() } catch (_: Exception) { break }
                    // One thread per connection, so a reconnecting client is served again.
                    Thread { serve(socket) }.apply { isDaemon = true }.start()
                }
            }.apply { isDaemon = true }.start()
        }

        private fun serve(socket: java.net.Socket) = socket.use {
            val input = DataInputStream(it.getInputStream())
            val output = it.getOutputStream()
            // A wrong opening byte or revision drops the connection without any reply.
            if (input.readUnsignedByte() != 15 || input.readInt() != 468) return
            output.write(reply)
            if (reply != 0) return
            var xor = 0
            while (true) {
                // End of stream ends the session.
                val type = try { input.readUnsignedByte() } catch (_: Exception) { return }
                val archive = input.readUnsignedByte()
                val group = input.readUnsignedShort()
                // A key message carries its key in the archive byte.
                if (type == 4) xor = archive
                // Only types 0 and 1 are requests. Other types get no reply and are not recorded.
                if (type > 1) continue
                requests.add("$archive/$group")
                // An unknown file closes the connection instead of answering.
                val c = files[(archive shl 16) or group] ?: return
                val body = ByteArrayOutputStream()
                body.write(archive); body.write(group shr 8); body.write(group)
                // The 3 header bytes count toward the first 512-byte block.
                var inBlock = 3
                for (b in c) {
                    // A 600-byte container gives 3 + 509 bytes in the first block, then 0xFF + 91
                    // bytes: 604 bytes in all.
                    if (inBlock == 512) { body.write(0xFF); inBlock = 1 }
                    body.write(b.toInt()); inBlock++
                }
                // The xor covers every byte, the 0xFF markers included. Key 0 leaves the bytes
                // unchanged.
                val bytes = body.toByteArray().map { b -> (b.toInt() xor xor).toByte() }.toByteArray()
                val head = minOf(100, bytes.size)
                output.write(bytes, 0, head); output.flush()
                Thread.sleep(pauseMs)
                output.write(bytes, head, bytes.size - head); output.flush()
            }
        }

        override fun close() = server.close()
    }
}
