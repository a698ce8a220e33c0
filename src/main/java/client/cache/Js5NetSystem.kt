/*
 * Manages cache-group downloads over one JS5 socket and the handshake that opens that socket. It
 * also holds a few unrelated client helpers. Callers queue groups with enqueueJs5Request, which
 * files each one under a priority table or a normal FIFO queue. processJs5Net is called
 * repeatedly: it keeps up to 20 requests of each kind in flight, rebuilds responses from 512-byte
 * wire blocks and hands CRC-checked data to the owning Js5Provider. runJs5Handshake moves through
 * the connect steps over many calls and ends in setJs5Connection, which re-queues everything that
 * was in flight; none of this state is locked.
 */
package client.cache

import client.audio.AudioThread
import client.boot.Client
import client.boot.GameShell
import client.gfx.BufferedPixMap
import client.gfx.Pix8
import client.gfx.PixMap
import client.input.JavaKeyboardProvider
import client.input.MouseInput
import client.map.MinimapRenderer
import client.net.ClientStream
import client.net.FileStream
import client.net.GameStreamConnection
import client.net.Packet
import client.net.WorldConnectionConfig
import client.proj.ProjectileState
import client.scene.SceneBaseZ
import client.scene.SceneLoadState
import client.ui.IfType
import client.util.DoublyLinkList
import client.util.HashTable
import client.util.MillisTimer

import java.awt.Component
import java.io.IOException
import java.net.Socket

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object Js5NetSystem {

    @OriginalMember(owner = "client!me", name = "t", descriptor = "[Lclient!ga;")
    var js5ProviderSlots: Array<Js5Provider?>? = arrayOfNulls(256)

    @OriginalMember(owner = "client!j", name = "bc", descriptor = "[B")
    var ondemandBuffer: ByteArray? = ByteArray(520)

    @OriginalMember(owner = "client!t", name = "l", descriptor = "Lclient!de;")
    var audioThread: AudioThread? = null

    @OriginalMember(owner = "client!t", name = "m", descriptor = "Lclient!tb;")
    var js5MasterIndexFileStream: FileStream? = null

    @OriginalMember(owner = "client!t", name = "o", descriptor = "[I")
    var compassRowWidths: IntArray? = null

    @OriginalMember(owner = "client!t", name = "q", descriptor = "[Lclient!hb;")
    var modIconSprites: Array<Pix8?>? = null

    /**
     * Priority requests not yet sent, keyed by (archive shl 16) + group. Each table or queue has a
     * count beside it that the code updates by hand and tests instead of the table itself.
     */
    @OriginalMember(owner = "client!o", name = "ib", descriptor = "Lclient!wc;")
    var js5PriorityPendingTable: HashTable? = HashTable(4096)

    @OriginalMember(owner = "client!we", name = "t", descriptor = "I")
    var js5PriorityPendingCount: Int = 0

    /**
     * Priority requests already sent and awaiting their response.
     */
    @OriginalMember(owner = "client!qa", name = "d", descriptor = "Lclient!wc;")
    var js5PriorityActiveTable: HashTable? = HashTable(32)

    @OriginalMember(owner = "client!jb", name = "r", descriptor = "I")
    var js5PriorityActiveCount: Int = 0

    /**
     * Holds the send order for normal requests, while js5NormalPendingTable finds the same
     * requests by key, so both have to change together.
     */
    @OriginalMember(owner = "client!sa", name = "d", descriptor = "Lclient!ve;")
    var js5NormalPendingQueue: DoublyLinkList? = DoublyLinkList()

    @OriginalMember(owner = "client!ed", name = "r", descriptor = "I")
    var js5NormalPendingCount: Int = 0

    @OriginalMember(owner = "client!t", name = "j", descriptor = "Lclient!wc;")
    var js5NormalPendingTable: HashTable? = HashTable(4096)

    @OriginalMember(owner = "client!eb", name = "f", descriptor = "Lclient!wc;")
    var js5NormalActiveTable: HashTable? = HashTable(4096)

    @OriginalMember(owner = "client!jd", name = "wb", descriptor = "I")
    var js5NormalActiveCount: Int = 0

    /**
     * True when the response being read matched a priority request. It decides which active count
     * drops on completion and is passed to writeGroupData.
     */
    @OriginalMember(owner = "client!be", name = "z", descriptor = "Z")
    var js5CurrentRequestIsPriority: Boolean = false

    @OriginalMember(owner = "client!vc", name = "N", descriptor = "Lclient!pf;")
    var currentJs5Request: Js5NetRequest? = null

    @OriginalMember(owner = "client!pb", name = "vb", descriptor = "Lclient!jd;")
    var js5DownloadBuffer: Packet? = null

    /**
     * Reused for both the 8-byte response header and the 1-byte block marker. Its cursor records
     * how much of either has arrived, so a partial read resumes on the next call.
     */
    @OriginalMember(owner = "client!ie", name = "Q", descriptor = "Lclient!jd;")
    var js5ResponseHeader: Packet? = Packet(8)

    /**
     * Position inside the current 512-byte wire block: 8 right after a header, 1 after a marker.
     * It goes back to 0 at 512, so the next byte is read as a marker.
     */
    @OriginalMember(owner = "client!fb", name = "O", descriptor = "I")
    var js5DownloadCursor: Int = 0

    /**
     * Milliseconds without incoming data. processJs5Net grows it, and it is zeroed whenever bytes
     * are available or a new stream is set; above 30000 the connection is dropped.
     */
    @OriginalMember(owner = "client!ta", name = "K", descriptor = "I")
    var js5IdleTimerMs: Int = 0

    @OriginalMember(owner = "client!v", name = "p", descriptor = "I")
    var js5IdleCountdown: Int = 0

    /**
     * Looks for a still-queued disk request of operation type 0 with the same key and store, and
     * reuses its data instead of reading the file. The queue lock is held only during the scan, so
     * readEntry runs outside it when nothing matches. Either way the provider gets the bytes with
     * the first flag true.
     */
    @OriginalMember(owner = "client!me", name = "a", descriptor = "(IILclient!ga;Lclient!tb;)V")
    fun onJs5DiskResponse(
        @OriginalArg(1) key: Int,
        @OriginalArg(2) provider: Js5Provider,
        @OriginalArg(3) store: FileStream,
    ) {
        var data: ByteArray? = null
        synchronized(ProjectileState.diskRequestQueue!!) {
            var request = ProjectileState.diskRequestQueue!!.head() as Js5NetProviderRequest?
            while (request != null) {
                if (key.toLong() == request.key && store == request.store && request.operationType == 0) {
                    data = request.data
                    break
                }
                request = ProjectileState.diskRequestQueue!!.next() as Js5NetProviderRequest?
            }
        }

        if (data == null) {
            provider.onDiskDataLoaded(true, store.readEntry(key), key, store)
        } else {
            provider.onDiskDataLoaded(true, data, key, store)
        }
    }

    @OriginalMember(owner = "client!t", name = "a", descriptor = "(IBZZZ)Lclient!ga;")
    fun createJs5Provider(
        @OriginalArg(0) index: Int,
        @OriginalArg(2) flag1: Boolean,
        @OriginalArg(3) flag2: Boolean,
        @OriginalArg(4) flag3: Boolean,
    ): Js5Provider {
        // A provider gets a FileStream only while the cache data file is open, otherwise its store
        // is null. The boolean arguments reach the Js5Provider constructor in the order flag2,
        // flag3, flag1.
        var store: FileStream? = null
        if (Js5MasterProvider.js5CacheFile != null) {
            store = FileStream(index, Js5MasterProvider.js5CacheFile!!, SceneBaseZ.cacheFiles!![index], 1000000)
        }

        return Js5Provider(store, js5MasterIndexFileStream, index, flag2, flag3, flag1)
    }

    @OriginalMember(owner = "client!t", name = "a", descriptor = "(Lclient!f;B)V")
    fun invalidateComponent(
        @OriginalArg(0) component: IfType,
    ) {
        // Marks the redraw slot only for a component drawn in the most recent widget tick.
        if (component.lastDrawCycle == MinimapRenderer.lastWidgetTick) {
            IfType.widgetRedrawFlags!![component.drawSlot] = true
        }
    }

    @OriginalMember(owner = "client!t", name = "a", descriptor = "(I)V")
    fun destroyKeyboard() {
        // Clears the shared provider while holding its monitor, so code synchronized on the same
        // object finishes before the reference is dropped.
        if (JavaKeyboardProvider.keyboardProvider != null) {
            synchronized(JavaKeyboardProvider.keyboardProvider!!) {
                JavaKeyboardProvider.keyboardProvider = null
            }
        }
    }

    @OriginalMember(owner = "client!t", name = "a", descriptor = "(Z)V")
    fun destroy() {
        // Drops the references held here; the request counters keep their values. Any later call
        // that dereferences these fields with !! throws NullPointerException.
        audioThread = null
        js5ProviderSlots = null
        ondemandBuffer = null
        js5MasterIndexFileStream = null
        compassRowWidths = null
        modIconSprites = null
        js5PriorityPendingTable = null
        js5PriorityActiveTable = null
        js5NormalPendingQueue = null
        js5NormalPendingTable = null
        js5NormalActiveTable = null
        currentJs5Request = null
        js5DownloadBuffer = null
        js5ResponseHeader = null
    }

    @OriginalMember(owner = "client!t", name = "a", descriptor = "(IILjava/awt/Component;I)Lclient!gf;")
    fun createPixMap(
        @OriginalArg(0) width: Int,
        @OriginalArg(1) height: Int,
        @OriginalArg(2) component: Component,
    ): PixMap {
        try {
            // Loads AwtPixMap by name through reflection and falls back to BufferedPixMap if
            // loading, constructing or init throws anything. Both implementations receive height
            // before width in init.
            val pixMapClass = Class.forName("client.gfx.AwtPixMap")
            val pixMap = pixMapClass.getDeclaredConstructor().newInstance() as PixMap
            pixMap.init(height, width, component)
            return pixMap
        } catch (_: Throwable) {
            val fallback = BufferedPixMap()
            fallback.init(height, width, component)
            return fallback
        }
    }

    @OriginalMember(owner = "client!nd", name = "a", descriptor = "(IZ)V")
    fun sendJs5Priority(
        @OriginalArg(1) priority: Boolean,
    ) {
        // Sends 4 bytes: opcode 2 when priority is true and 3 otherwise, then three zero bytes; it
        // does nothing without a stream. A write failure closes and discards the stream and counts
        // a retry, which runJs5Handshake compares against its limit of 4.
        if (Js5Connection.js5Stream == null) {
            return
        }

        try {
            val packet = Packet(4)
            packet.writeByte(if (priority) 2 else 3)
            packet.writeMedium(0)
            Js5Connection.js5Stream!!.write(packet.buffer!!, 4)
        } catch (_: IOException) {
            try {
                Js5Connection.js5Stream!!.close()
            } catch (_: Exception) {
            }

            Js5Connection.js5Stream = null
            Js5Connection.js5ConnectionRetries++
        }
    }

    @OriginalMember(owner = "client!tc", name = "a", descriptor = "(Lclient!b;IZ)V")
    fun setJs5Connection(
        @OriginalArg(0) stream: ClientStream?,
        @OriginalArg(2) priority: Boolean,
    ) {
        if (Js5Connection.js5Stream != null) {
            try {
                Js5Connection.js5Stream!!.close()
            } catch (_: Exception) {
            }

            Js5Connection.js5Stream = null
        }

        // Swapping the stream also resets all partial-download state, so a half-received response
        // is thrown away and requested again.
        Js5Connection.js5Stream = stream
        sendJs5Priority(priority)
        js5ResponseHeader!!.cursor = 0
        js5DownloadCursor = 0
        js5DownloadBuffer = null
        currentJs5Request = null

        // Moves each in-flight priority request back to pending, so processJs5Net sends it again
        // on the new stream.
        while (true) {
            val request = js5PriorityActiveTable!!.firstEntry() as Js5NetRequest?
            if (request == null) {
                break
            }

            js5PriorityPendingTable!!.put(request.key, request)
            js5PriorityPendingCount++
            js5PriorityActiveCount--
        }

        // In-flight normal requests go to the front of the queue, ahead of requests that were
        // never sent.
        while (true) {
            val request = js5NormalActiveTable!!.firstEntry() as Js5NetRequest?
            if (request == null) {
                break
            }

            js5NormalPendingQueue!!.pushFront(request)
            js5NormalPendingTable!!.put(request.key, request)
            js5NormalPendingCount++
            js5NormalActiveCount--
        }

        // When an XOR key is set it is announced with opcode 4, and processJs5Net XORs every byte
        // it reads with the same value.
        if (Js5Connection.js5XorCipherKey != 0 && Js5Connection.js5Stream != null) {
            try {
                val packet = Packet(4)
                packet.writeByte(4)
                packet.writeByte(Js5Connection.js5XorCipherKey.toInt())
                packet.writeShort(0)
                Js5Connection.js5Stream!!.write(packet.buffer!!, 4)
            } catch (_: IOException) {
                try {
                    Js5Connection.js5Stream!!.close()
                } catch (_: Exception) {
                }

                Js5Connection.js5Stream = null
                Js5Connection.js5ConnectionRetries++
            }
        }

        // A fresh idle clock keeps time spent on the old connection from closing the new one.
        js5IdleTimerMs = 0
        Js5IdleTimer.js5LastActivityMs = MillisTimer.currentTimeMillis()
    }

    @OriginalMember(owner = "client!sa", name = "a", descriptor = "(ZBBIILclient!ga;I)V")
    fun enqueueJs5Request(
        @OriginalArg(0) priority: Boolean,
        @OriginalArg(2) headerPadding: Byte,
        @OriginalArg(3) group: Int,
        @OriginalArg(4) archive: Int,
        @OriginalArg(5) provider: Js5Provider?,
        @OriginalArg(6) expectedCrc: Int,
    ) {
        // Key layout: archive in bits 16 and up, group in the low 16 bits; archive 2, group 5
        // gives 131072 + 5 = 131077.
        val key = (group + (archive shl 16)).toLong()

        // A key already pending or in flight as priority needs nothing more.
        if (js5PriorityPendingTable!!.get(key) != null) {
            return
        }

        if (js5PriorityActiveTable!!.get(key) != null) {
            return
        }

        var request = js5NormalPendingTable!!.get(key) as Js5NetRequest?
        if (request == null) {
            // A normal request already in flight is left alone, but a priority call for the same
            // key still creates and queues a new request.
            if (!priority && js5NormalActiveTable!!.get(key) != null) {
                return
            }

            request = Js5NetRequest()
            request.headerPadding = headerPadding
            request.provider = provider
            request.expectedCrc = expectedCrc

            if (priority) {
                js5PriorityPendingTable!!.put(key, request)
                js5PriorityPendingCount++
            } else {
                js5NormalPendingQueue!!.pushBack(request)
                js5NormalPendingTable!!.put(key, request)
                js5NormalPendingCount++
            }
        } else if (priority) {
            // Upgrades a normal pending request: it leaves the FIFO queue, joins the priority
            // pending table, and each pending count moves by one.
            request.unlinkDoubly()
            js5PriorityPendingTable!!.put(key, request)
            js5PriorityPendingCount++
            js5NormalPendingCount--
        }
    }

    @OriginalMember(owner = "client!eb", name = "a", descriptor = "(III)V")
    fun prioritizeJs5Request(
        @OriginalArg(1) archive: Int,
        @OriginalArg(2) group: Int,
    ) {
        // Moves a pending normal request to the front so it is the next one sent. Counts stay the
        // same, and keys that are unknown or already sent are ignored.
        val key = ((archive shl 16) + group).toLong()
        val request = js5NormalPendingTable!!.get(key) as Js5NetRequest?
        if (request != null) {
            js5NormalPendingQueue!!.pushFront(request)
        }
    }

    @OriginalMember(owner = "client!jf", name = "a", descriptor = "(I)Z")
    fun processJs5Net(): Boolean {
        // Returns false only when there is no stream or the connection was just dropped. True
        // means nothing is queued, data is still awaited, or progress was made.
        val now = MillisTimer.currentTimeMillis()
        var elapsed = (now - Js5IdleTimer.js5LastActivityMs).toInt()
        // Elapsed time per call is capped at 200 ms, so a 5000 ms pause between calls adds only
        // 200 ms toward the 30-second idle limit.
        if (elapsed > 200) {
            elapsed = 200
        }

        js5IdleTimerMs += elapsed
        Js5IdleTimer.js5LastActivityMs = now

        // With nothing queued or in flight the call succeeds even without a connection.
        if (js5NormalActiveCount == 0 && js5PriorityActiveCount == 0 && js5NormalPendingCount == 0 && js5PriorityPendingCount == 0) {
            return true
        }

        if (Js5Connection.js5Stream == null) {
            return false
        }

        try {
            if (js5IdleTimerMs > 30000) {
                // Throwing here sends an idle timeout down the same close-and-retry path as a read
                // or write failure.
                throw IOException()
            }

            // Priority requests go out with opcode 1 and normal ones with opcode 0, each followed
            // by the 3-byte key, and at most 20 of each kind are in flight.
            while (js5PriorityActiveCount < 20 && js5PriorityPendingCount > 0) {
                val request = js5PriorityPendingTable!!.firstEntry() as Js5NetRequest?
                val packet = Packet(4)
                packet.writeByte(1)
                packet.writeMedium(request!!.key.toInt())
                Js5Connection.js5Stream!!.write(packet.buffer!!, 4)
                js5PriorityActiveTable!!.put(request.key, request)
                js5PriorityActiveCount++
                js5PriorityPendingCount--
            }

            while (js5NormalActiveCount < 20 && js5NormalPendingCount > 0) {
                val request = js5NormalPendingQueue!!.peekFront() as Js5NetRequest?
                val packet = Packet(4)
                packet.writeByte(0)
                packet.writeMedium(request!!.key.toInt())
                Js5Connection.js5Stream!!.write(packet.buffer!!, 4)
                request.unlinkDoubly()
                js5NormalActiveTable!!.put(request.key, request)
                js5NormalActiveCount++
                js5NormalPendingCount--
            }

            // At most 100 read steps per call, each reading one header, one marker or one run of
            // payload. The loop stops once no bytes are waiting, and a negative available count is
            // treated as a broken connection.
            for (pass in 0 until 100) {
                val available = Js5Connection.js5Stream!!.available()
                if (available < 0) {
                    throw IOException()
                }

                if (available == 0) {
                    break
                }

                js5IdleTimerMs = 0
                var stage = 0

                // A new response starts with an 8-byte header; each later 512-byte block starts with a 1-byte marker.
                if (currentJs5Request == null) {
                    stage = 8
                } else if (js5DownloadCursor == 0) {
                    stage = 1
                }
                var count = 0

                var n = 0
                var m = 0
                var size = 0

                // Header or marker bytes may arrive in pieces. The read starts at the header
                // cursor, and the method returns until all stage bytes are in.
                if (stage > 0) {
                    count = stage - js5ResponseHeader!!.cursor
                    if (available < count) {
                        count = available
                    }

                    Js5Connection.js5Stream!!.read(js5ResponseHeader!!.cursor, js5ResponseHeader!!.buffer!!, count)

                    // Only the count bytes just read, starting at the header cursor, are XORed.
                    if (Js5Connection.js5XorCipherKey != 0) {
                        for (k in 0 until count) {
                            js5ResponseHeader!!.buffer!![k + js5ResponseHeader!!.cursor] = (
                                js5ResponseHeader!!.buffer!![k + js5ResponseHeader!!.cursor].toInt() xor
                                    Js5Connection.js5XorCipherKey.toInt()
                                ).toByte()
                        }
                    }

                    js5ResponseHeader!!.cursor += count
                    if (js5ResponseHeader!!.cursor < stage) {
                        return true
                    }

                    if (currentJs5Request == null) {
                        // Header: archive id, group id, a type byte and the payload length.
                        js5ResponseHeader!!.cursor = 0
                        n = js5ResponseHeader!!.readUnsignedByte()
                        m = js5ResponseHeader!!.readUnsignedShort()

                        val fullIndex = (m + (n shl 16)).toLong()
                        var compression = js5ResponseHeader!!.readUnsignedByte()
                        size = js5ResponseHeader!!.readInt()

                        // The response is matched against priority requests first; a key found in
                        // neither active table throws and ends the connection.
                        var request = js5PriorityActiveTable!!.get(fullIndex) as Js5NetRequest?
                        js5CurrentRequestIsPriority = true

                        if (request == null) {
                            request = js5NormalActiveTable!!.get(fullIndex) as Js5NetRequest?
                            js5CurrentRequestIsPriority = false
                        }

                        if (request == null) {
                            throw IOException()
                        }

                        // The buffer holds the compression byte and 4-byte size (5 bytes), then
                        // the payload, four more bytes when compression is nonzero, and
                        // headerPadding bytes at the end that are never downloaded. Size 1000,
                        // compression 2 and padding 0 give 1000 + 9 = 1009 bytes. A negative size,
                        // or a length past Int.MAX_VALUE, throws instead of allocating.
                        val tail = if (compression == 0) 5 else 9
                        val length = request.headerPadding.toLong() + size.toLong() + tail.toLong()
                        if (size < 0 || length < 0L || length > Int.MAX_VALUE.toLong()) {
                            throw IOException()
                        }

                        currentJs5Request = request

                        js5DownloadBuffer = Packet(length.toInt())
                        js5DownloadBuffer!!.writeByte(compression)
                        js5DownloadBuffer!!.writeInt(size)
                        js5ResponseHeader!!.cursor = 0
                        // The 8 header bytes used up the start of the first 512-byte block, so at
                        // most 504 payload bytes follow before the first marker.
                        js5DownloadCursor = 8
                    } else if (js5DownloadCursor == 0) {
                        // Each continuation block starts with a 0xFF marker byte.
                        if (js5ResponseHeader!!.buffer!![0] == 255.toByte()) {
                            js5ResponseHeader!!.cursor = 0
                            js5DownloadCursor = 1
                        } else {
                            currentJs5Request = null
                        }
                    }
                } else {
                    // count is the total to fill, the buffer size minus the padding. n is the
                    // smallest of the room left in the block, the bytes still missing and the
                    // bytes available. In the 1009-byte case the first run is 512 - 8 = 504 bytes,
                    // taking the cursor from 5 to 509. A marker follows, and the next run needs
                    // only the last 500 bytes to reach 1009.
                    count = js5DownloadBuffer!!.buffer!!.size - currentJs5Request!!.headerPadding
                    n = 512 - js5DownloadCursor

                    if (count - js5DownloadBuffer!!.cursor < n) {
                        n = count - js5DownloadBuffer!!.cursor
                    }

                    if (n > available) {
                        n = available
                    }

                    Js5Connection.js5Stream!!.read(js5DownloadBuffer!!.cursor, js5DownloadBuffer!!.buffer!!, n)

                    if (Js5Connection.js5XorCipherKey != 0) {
                        for (k in 0 until n) {
                            js5DownloadBuffer!!.buffer!![js5DownloadBuffer!!.cursor + k] = (
                                js5DownloadBuffer!!.buffer!![js5DownloadBuffer!!.cursor + k].toInt() xor
                                    Js5Connection.js5XorCipherKey.toInt()
                                ).toByte()
                        }
                    }

                    js5DownloadCursor += n
                    js5DownloadBuffer!!.cursor += n

                    // The group is complete once the buffer cursor reaches count.
                    if (count == js5DownloadBuffer!!.cursor) {
                        // For this one key the data is not stored. It is read as 256 eight-byte
                        // records starting at offset k * 8 + 5, and each non-null slot gets
                        // loadIndex with the second int first. The buffer stays in
                        // SceneLoadState.packet.
                        if (currentJs5Request!!.key == 16711935L) {
                            SceneLoadState.packet = js5DownloadBuffer

                            for (k in 0 until 256) {
                                if (js5ProviderSlots!![k] != null) {
                                    SceneLoadState.packet!!.cursor = k * 8 + 5
                                    size = SceneLoadState.packet!!.readInt()
                                    m = SceneLoadState.packet!!.readInt()
                                    js5ProviderSlots!![k]!!.loadIndex(m, size)
                                }
                            }
                        } else {
                            // The CRC-32 covers only the count downloaded bytes, not the padding.
                            // A mismatch closes the stream, counts a failure and picks a random
                            // XOR key from 1 to 255, which setJs5Connection sends on the next
                            // connection.
                            Crc32State.crc32!!.reset()
                            Crc32State.crc32!!.update(js5DownloadBuffer!!.buffer, 0, count)
                            m = Crc32State.crc32!!.value.toInt()

                            if (m != currentJs5Request!!.expectedCrc) {
                                try {
                                    Js5Connection.js5Stream!!.close()
                                } catch (_: Exception) {
                                }

                                MouseInput.js5CrcFailureCount++
                                Js5Connection.js5XorCipherKey = (Math.random() * 255.0 + 1.0).toInt().toByte()
                                Js5Connection.js5Stream = null
                                return false
                            }

                            // A good group clears both failure counters before the provider gets
                            // it. The group number is the low 16 bits of the key, and the third
                            // argument tests the key against a fixed mask.
                            MouseInput.js5CrcFailureCount = 0
                            Js5Connection.js5ConnectionRetries = 0
                            currentJs5Request!!.provider!!.writeGroupData(
                                js5CurrentRequestIsPriority,
                                (currentJs5Request!!.key and 65535L).toInt(),
                                (currentJs5Request!!.key and 16711680L) == 16711680L,
                                js5DownloadBuffer!!.buffer!!,
                            )
                        }

                        // The request is unlinked and the matching active count is lowered by
                        // hand, because the counts are never derived from the tables.
                        currentJs5Request!!.unlink()

                        if (js5CurrentRequestIsPriority) {
                            js5PriorityActiveCount--
                        } else {
                            js5NormalActiveCount--
                        }

                        js5DownloadBuffer = null
                        currentJs5Request = null
                        js5DownloadCursor = 0
                    } else if (js5DownloadCursor == 512) {
                        js5DownloadCursor = 0
                    } else {
                        // Otherwise the stream ran dry mid-block, and the rest is read on a later
                        // call.
                        return true
                    }
                }
            }

            return true
        } catch (_: IOException) {
            // Any I/O failure closes and drops the stream and counts a retry. Active requests stay
            // in their tables until setJs5Connection re-queues them.
            try {
                Js5Connection.js5Stream!!.close()
            } catch (_: Exception) {
            }

            Js5Connection.js5Stream = null
            Js5Connection.js5ConnectionRetries++

            return false
        }
    }

    @OriginalMember(owner = "client!client", name = "h", descriptor = "(I)V")
    fun runJs5Handshake(client: Client) {
        // Moves the handshake forward by at most one pass per call; its step lives in
        // js5HandshakeStep. Four CRC failures in a row show "js5crc" and set gameState to 1000.
        // Four I/O retries do the same while gameState is 5 or below; past that they start a
        // 3000-call wait and hold retries at 3, so one more failure triggers the wait again.
        if (MouseInput.js5CrcFailureCount >= 4) {
            client.showErrorDocument("js5crc")
            GameShell.gameState = 1000
            return
        }

        if (Js5Connection.js5ConnectionRetries >= 4) {
            if (GameShell.gameState <= 5) {
                client.showErrorDocument("js5io")
                GameShell.gameState = 1000
                return
            }

            GameStreamConnection.serverTimeoutCycles = 3000
            Js5Connection.js5ConnectionRetries = 3
        }

        // The wait counter drops on every call, and the handshake continues only once it was
        // already zero or below.
        if (GameStreamConnection.serverTimeoutCycles-- > 0) {
            return
        }

        try {
            // Step 0 asks the signlink to open a socket without blocking. Step 1 polls its status:
            // 2 is failure, reported as -1, and 1 moves on.
            if (Js5Connection.js5HandshakeStep == 0) {
                Js5Connection.js5ConnectRequest = GameShell.signLinkInstance!!.submitOpenSocketRequest(
                    WorldConnectionConfig.serverHost,
                    WorldConnectionConfig.worldPort,
                )
                Js5Connection.js5HandshakeStep++
            }

            if (Js5Connection.js5HandshakeStep == 1) {
                if (Js5Connection.js5ConnectRequest!!.status == 2) {
                    handleJs5ConnectionError(client, -1)
                    return
                }

                if (Js5Connection.js5ConnectRequest!!.status == 1) {
                    Js5Connection.js5HandshakeStep++
                }
            }

            // Step 2 wraps the socket, sends 5 bytes (byte 15, then the int 468) and records the
            // start time for the reply timeout.
            if (Js5Connection.js5HandshakeStep == 2) {
                GameStreamConnection.gameConnection = ClientStream(Js5Connection.js5ConnectRequest!!.result as Socket?, GameShell.signLinkInstance!!)
                val packet = Packet(5)
                packet.writeByte(15)
                packet.writeInt(468)
                GameStreamConnection.gameConnection!!.write(packet.buffer!!, 5)
                Js5Connection.js5HandshakeStep++
                Js5Connection.js5HandshakeStartMs = MillisTimer.currentTimeMillis()
            }

            if (Js5Connection.js5HandshakeStep == 3) {
                // While gameState is 5 or below, readByte is called even with nothing available. A
                // nonzero reply is passed on as the error code, and no reply within 30 seconds
                // counts as -2.
                if (GameShell.gameState <= 5 || GameStreamConnection.gameConnection!!.available() > 0) {
                    val response = GameStreamConnection.gameConnection!!.readByte()
                    if (response != 0) {
                        handleJs5ConnectionError(client, response)
                        return
                    }

                    Js5Connection.js5HandshakeStep++
                } else if (MillisTimer.currentTimeMillis() - Js5Connection.js5HandshakeStartMs > 30000L) {
                    handleJs5ConnectionError(client, -2)
                    return
                }
            }

            if (Js5Connection.js5HandshakeStep == 4) {
                // Step 4 hands the socket to setJs5Connection, with priority when gameState is
                // above 20, and clears the handshake state for the next reconnect.
                Js5NetSystem.setJs5Connection(GameStreamConnection.gameConnection, GameShell.gameState > 20)
                Js5Connection.js5HandshakeStep = 0
                GameStreamConnection.gameConnection = null
                Js5Connection.js5ReconnectAttempts = 0
                Js5Connection.js5ConnectRequest = null
            }
        } catch (_: IOException) {
            // Any I/O failure during the handshake is reported as -3.
            handleJs5ConnectionError(client, -3)
        }
    }

    @OriginalMember(owner = "client!client", name = "a", descriptor = "(II)V")
    fun handleJs5ConnectionError(
        client: Client,
        @OriginalArg(1) errorCode: Int,
    ) {
        // Alternates worldPort between worldPortAlt and worldPortOverride, resets the handshake to
        // step 0 and closes any half-open connection. From the second attempt on, replies 7 or 9
        // show "js5connect_full" while gameState is 5 or below and otherwise wait 3000 calls.
        // Reply 6 always shows "js5connect_outofdate". Any error after four attempts is handled
        // like 7 and 9 but with "js5connect".
        if (WorldConnectionConfig.worldPortAlt == WorldConnectionConfig.worldPort) {
            WorldConnectionConfig.worldPort = WorldConnectionConfig.worldPortOverride
        } else {
            WorldConnectionConfig.worldPort = WorldConnectionConfig.worldPortAlt
        }

        Js5Connection.js5ReconnectAttempts++
        Js5Connection.js5HandshakeStep = 0
        Js5Connection.js5ConnectRequest = null
        GameStreamConnection.gameConnection?.close()
        GameStreamConnection.gameConnection = null

        if (Js5Connection.js5ReconnectAttempts >= 2 && (errorCode == 7 || errorCode == 9)) {
            if (GameShell.gameState <= 5) {
                client.showErrorDocument("js5connect_full")
                GameShell.gameState = 1000
            } else {
                GameStreamConnection.serverTimeoutCycles = 3000
            }
        } else if (Js5Connection.js5ReconnectAttempts >= 2 && errorCode == 6) {
            client.showErrorDocument("js5connect_outofdate")
            GameShell.gameState = 1000
        } else if (Js5Connection.js5ReconnectAttempts >= 4) {
            if (GameShell.gameState <= 5) {
                client.showErrorDocument("js5connect")
                GameShell.gameState = 1000
            } else {
                GameStreamConnection.serverTimeoutCycles = 3000
            }
        }
    }
}
