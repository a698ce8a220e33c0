// STAND-IN: part of the stand-in host server used to run the client locally. It is not the
// game's real server; it keeps one logged-in player in a flat placeholder world.
package server

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.Socket

/**
 * A logged-in player: puts the player in the world, answers keep-alives, prints every client
 * packet as `opcode hex`, and sends packets given as `<opcode> <hex payload>` framed with the
 * client's incoming size table.
 */
class GameSession(
    private val server: StandInServer,
    private val socket: Socket,
    private val tag: String,
    val world: Int,
    val name: String,
    private val out: OutputStream,
) {
    @Volatile private var open = true

    /** NPCs the client is tracking (sent with each tick's NPC update). */
    @Volatile var npcCount = 0

    /** Runs until the client disconnects; [enter] sends the packets that put a new player in the world. */
    fun run(input: DataInputStream, enter: Boolean) {
        server.sessions.add(this)
        server.log("$tag $name is in the world (world $world)")
        try {
            if (enter) Protocol.enterWorld(this)
            val script = server.opts.script
            if (script != null) Thread({ runScript(script) }, "script").apply { isDaemon = true }.start()
            Thread({ tickLoop() }, "tick").apply { isDaemon = true }.start()
            readLoop(input)
        } finally {
            open = false
            server.sessions.remove(this)
            server.log("$tag $name logged out / disconnected")
        }
    }

    private fun readLoop(input: DataInputStream) {
        while (true) {
            val opcode = try { input.readUnsignedByte() } catch (e: IOException) { return }
            var size = Protocol.CLIENT_PACKET_SIZES[opcode]
            if (size == -1) size = input.readUnsignedByte()
            else if (size == -2) size = input.readUnsignedShort()
            val payload: ByteArray
            if (size >= 0) {
                payload = ByteArray(size)
                input.readFully(payload)
            } else {
                // Size unknown to the stand-in: take what has arrived with it, so the line still
                // shows the bytes (the next packet may be glued on).
                Thread.sleep(20)
                payload = ByteArray(input.available())
                input.readFully(payload)
            }
            server.log("$tag <- $opcode ${payload.hex()}${if (size < 0) "   (size unknown to the stand-in)" else ""}")
            Protocol.onClientPacket(this, opcode, payload)
        }
    }

    /** The world tick; its packets also keep the client's server-idle timer from running out. */
    private fun tickLoop() {
        while (open) {
            try { Thread.sleep(Protocol.TICK_MS) } catch (_: InterruptedException) { return }
            if (open) Protocol.tick(this)
        }
    }

    private fun runScript(path: String) {
        try {
            for (raw in File(path).readLines()) {
                if (!open) return
                val l = raw.trim()
                if (l.isEmpty() || l.startsWith("#")) continue
                if (l.startsWith("wait ")) {
                    Thread.sleep(l.substring(5).trim().toLong())
                    continue
                }
                val p = parsePacketLine(l)
                if (p == null) server.log("$tag script: cannot parse '$l'") else sendRaw(p.first, p.second, "script")
            }
        } catch (e: Exception) {
            server.log("$tag script error: $e")
        }
    }

    /** Frames and sends one server packet: opcode, then a byte or short length when the table says -1/-2. */
    fun sendRaw(opcode: Int, payload: ByteArray, source: String = "", quiet: Boolean = false) {
        val size = Protocol.SERVER_PACKET_SIZES[opcode and 0xFF]
        val b = Buf(payload.size + 3).p1(opcode)
        when {
            size == -1 -> { if (payload.size > 255) { server.log("$tag packet $opcode too long for a byte length"); return }; b.p1(payload.size) }
            size == -2 -> b.p2(payload.size)
            size != payload.size -> server.log("$tag warning: packet $opcode payload ${payload.size} bytes, client expects $size")
        }
        b.pbytes(payload)
        val bytes = b.toByteArray()
        try {
            synchronized(out) {
                out.write(bytes)
                out.flush()
            }
            if (!quiet) server.log("$tag -> $opcode ${payload.hex()}${if (source.isNotEmpty()) "   ($source)" else ""}")
        } catch (e: IOException) {
            open = false
            try { socket.close() } catch (_: IOException) {}
        }
    }

    fun send(opcode: Int, b: Buf, source: String = "") = sendRaw(opcode, b.toByteArray(), source)

    fun note(text: String) = server.log("$tag    $text")

    companion object {
        /** `<opcode> <hex payload>`; the opcode is decimal (or 0x-prefixed hex). */
        fun parsePacketLine(l: String): Pair<Int, ByteArray>? {
            val parts = l.trim().split(Regex("\\s+"), limit = 2)
            val op = try {
                if (parts[0].startsWith("0x")) parts[0].substring(2).toInt(16) else parts[0].toInt()
            } catch (_: NumberFormatException) { return null }
            if (op !in 0..255) return null
            val payload = try { if (parts.size > 1) parseHex(parts[1]) else ByteArray(0) } catch (_: Exception) { return null }
            return Pair(op, payload)
        }
    }
}
