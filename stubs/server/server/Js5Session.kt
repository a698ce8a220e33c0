// STAND-IN: part of the stand-in host server used to run the client locally. It is not the
// game's real server; it answers the update (js5) requests that Js5NetSystem writes.
package server

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Socket

/**
 * One js5 connection after its first byte (15) was read. Handshake: i32 revision, answered with
 * one byte (0 ok, 6 out of date, 7 full). Then 4-byte requests: u8 opcode, u8 archive, u16 group
 * for opcodes 0 (normal) and 1 (priority); 2/3 (logged in / out) and 4 (xor key in the second
 * byte) carry no request. Every byte sent after a key message is xored with the key.
 */
class Js5Session(private val server: StandInServer, private val socket: Socket, private val tag: String) {
    private var xorKey = 0

    fun run(input: DataInputStream, out: OutputStream) {
        val revision = input.readInt()
        val reply = when {
            server.opts.full -> 7
            revision != server.opts.revision -> 6
            else -> 0
        }
        out.write(reply)
        out.flush()
        server.log("$tag js5 handshake revision $revision -> $reply")
        if (reply != 0) return

        val req = ByteArray(4)
        while (true) {
            try {
                input.readFully(req)
            } catch (e: IOException) {
                server.log("$tag js5 closed")
                return
            }
            val op = req[0].toInt() and 0xFF
            val archive = req[1].toInt() and 0xFF
            val group = ((req[2].toInt() and 0xFF) shl 8) or (req[3].toInt() and 0xFF)
            when (op) {
                0, 1 -> serve(out, op == 1, archive, group)
                2 -> server.log("$tag js5 state: logged in")
                3 -> server.log("$tag js5 state: logged out")
                4 -> {
                    xorKey = archive
                    server.log("$tag js5 xor key $xorKey")
                }
                else -> server.log("$tag js5 unknown opcode $op (${req.hex()})")
            }
        }
    }

    private fun serve(out: OutputStream, priority: Boolean, archive: Int, group: Int) {
        val store = server.store
        var container = store.get(archive, group)
        val kind = if (priority) "urgent" else "prefetch"
        if (container == null) {
            // The client has no way to be told "missing": answer an empty container so its
            // request completes (its crc check then fails unless it asked with crc 0).
            server.log("$tag js5 $kind $archive/$group MISSING")
            container = Js5Store.container(ByteArray(0), 0)
        } else {
            server.log("$tag js5 $kind $archive/$group (${container.size} bytes)")
        }
        if (server.shouldCorrupt(archive, group)) {
            container = container.copyOf()
            container[container.size - 1] = (container[container.size - 1].toInt() xor 0x5A).toByte()
            server.log("$tag js5 $archive/$group sent CORRUPTED (crc will fail)")
        }
        val framed = Js5Store.frame(archive, group, container)
        if (xorKey != 0) for (i in framed.indices) framed[i] = (framed[i].toInt() xor xorKey).toByte()
        synchronized(out) {
            out.write(framed)
            out.flush()
        }
    }
}
