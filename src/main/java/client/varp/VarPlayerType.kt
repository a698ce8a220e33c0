package client.varp

import client.net.Packet
import client.player.PlayerDesignDefaults
import client.util.DoublyLinkable
import client.util.LruCache
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A player variable's config (group 16). Opcodes: 5 = u16 client code (what the client does
 * when the varp changes); 0 ends.
 */
class VarPlayerType : DoublyLinkable() {

    @JvmField var clientCode: Int = 0

    /**
     * Only opcode 5 carries a payload, and any other nonzero opcode is passed over.
     */
    fun decode(packet: Packet) {
        while (true) {
            val opcode = packet.readUnsignedByte()
            if (opcode == 0) {
                break
            }
            if (opcode == 5) {
                clientCode = packet.readUnsignedShort()
            }
        }
    }

    companion object {

        /** The varp type cache. */
        @JvmField
        var varPlayerTypeCache: LruCache? = LruCache(64)

        /** The varp values as last sent by the server. */
        @JvmField
        var serverVarps: IntArray? = IntArray(2500)

        @JvmStatic
        fun getVarPlayerType(id: Int): VarPlayerType {
            val cached = varPlayerTypeCache!!.get(id) as VarPlayerType?
            if (cached != null) {
                return cached
            }
            val type = VarPlayerType()
            val data = PlayerDesignDefaults.js5Config?.getFile(16, id)
            // If the file is missing, clientCode stays 0 and the type is not cached, so later
            // calls try the config again.
            if (data != null) {
                type.decode(Packet(data))
                varPlayerTypeCache!!.put(id, type)
            }
            return type
        }
    }
}
