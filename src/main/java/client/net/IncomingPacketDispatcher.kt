package client.net

import client.cache.Js5Index
import client.cs.CS2Interpreter
import client.menu.MenuBuilder
import client.npc.NpcRepository
import client.ui.IfType
import java.io.IOException
import kotlin.jvm.JvmField

object IncomingPacketDispatcher {

    /** The interfaces archive (set by the asset loader, read by InterfaceLoader). */
    @JvmField var js5InterfaceIndex: Js5Index? = null

    /** Per level, y, x: tile occlusion values (4 x 105 x 105 once allocated). */
    @JvmField var tileOcclusionMap: Array<Array<ByteArray>>? = null

    /**
     * Draws the components of one interface whose parent is `layer` (-1: the top level), clipped
     * to (x, y, width, height) and placed at x - scrollX + component.x, y - scrollY + component.y.
     * The drawing itself is MenuBuilder.drawInterface, which takes the same parameters.
     */
    fun handleWidgetInput(
        components: Array<IfType?>,
        scrollY: Int,
        x: Int,
        y: Int,
        scrollX: Int,
        height: Int,
        width: Int,
        layer: Int,
    ) {
        MenuBuilder.drawInterface(components, scrollY, x, y, scrollX, height, width, layer)
    }

    /** Opcode of the packet being received, or -1 between packets. */
    private var pendingOpcode = -1

    /** Payload size of [pendingOpcode], or -1 / -2 while its byte / short length is still to come. */
    private var pendingSize = 0

    /**
     * Receives one server packet from GameStreamConnection.gameStream: u8 opcode, then a u8 (size
     * -1) or u16 (size -2) length when IncomingPacket.packetSizes says so, then the payload, which
     * lands in CS2Interpreter.playerSyncBuf at offset 0 (IncomingPacket.packetSize bytes,
     * IncomingPacket.currentPacketOpcode set). Returns false when no whole packet has arrived yet;
     * a partly received packet is kept for the next call. Throws IOException when the stream fails.
     *
     * Handled: UPDATE_NPCS (NpcRepository.processNpcUpdate). Every other opcode is consumed and
     * skipped; their handlers are not written yet.
     */
    fun readPacket(): Boolean {
        val stream = GameStreamConnection.gameStream ?: return false
        var available = stream.available()
        if (available < 0) throw IOException("game stream closed")
        if (pendingOpcode == -1) {
            if (available < 1) return false
            pendingOpcode = stream.readByte()
            pendingSize = IncomingPacket.packetSizes[pendingOpcode]
            available--
        }
        if (pendingSize == -1) {
            if (available < 1) return false
            pendingSize = stream.readByte()
            available--
        } else if (pendingSize == -2) {
            if (available < 2) return false
            pendingSize = (stream.readByte() shl 8) or stream.readByte()
            available -= 2
        }
        if (available < pendingSize) return false

        var buf = CS2Interpreter.playerSyncBuf
        if (buf == null || buf.buffer!!.size < pendingSize) {
            buf = PacketBit(maxOf(pendingSize, 5000))
            CS2Interpreter.playerSyncBuf = buf
        }
        buf.cursor = 0
        stream.read(0, buf.buffer!!, pendingSize)
        val opcode = pendingOpcode
        IncomingPacket.currentPacketOpcode = opcode
        IncomingPacket.packetSize = pendingSize
        IncomingPacket.serverIdleTimer = 0
        pendingOpcode = -1
        pendingSize = 0

        when (opcode) {
            IncomingPacket.UPDATE_NPCS.opcode -> NpcRepository.processNpcUpdate()
            else -> buf.cursor = IncomingPacket.packetSize
        }
        return true
    }

    /** Forgets a partly received packet (call when the game stream is replaced). */
    fun resetPacketState() {
        pendingOpcode = -1
        pendingSize = 0
    }

    fun destroy() {
        js5InterfaceIndex = null
        tileOcclusionMap = null
    }
}
