/*
 * Varbit definitions are decoded from config group 14 and kept in a 64-entry LRU cache; a varbit's
 * value is its base varp shifted and masked. getVarbitValue calls getVarBitType, which returns the
 * cached type or decodes a new one; when no file exists it returns an uncached type whose fields
 * are all zero.
 */
package client.varp

import client.net.Packet
import client.player.PlayerDesignDefaults
import client.util.DoublyLinkable
import client.util.LruCache
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A named bit field of a varp (config group 14): bits `startBit..endBit` (inclusive) of
 * `varps[baseVar]`. Opcodes: 1 = u16 base varp, u8 start bit, u8 end bit; 0 ends.
 */
class VarBitType : DoublyLinkable() {

    @JvmField var baseVar: Int = 0
    @JvmField var startBit: Int = 0
    @JvmField var endBit: Int = 0

    fun decode(packet: Packet) {
        while (true) {
            val opcode = packet.readUnsignedByte()
            if (opcode == 0) {
                break
            }
            if (opcode == 1) {
                baseVar = packet.readUnsignedShort()
                startBit = packet.readUnsignedByte()
                endBit = packet.readUnsignedByte()
            }
        }
    }

    companion object {

        @JvmField
        var varBitTypeCache: LruCache? = LruCache(64)

        @JvmStatic
        fun getVarBitType(id: Int): VarBitType {
            val cached = varBitTypeCache!!.get(id) as VarBitType?
            if (cached != null) {
                return cached
            }
            val type = VarBitType()
            val data = PlayerDesignDefaults.js5Config?.getFile(14, id)
            if (data != null) {
                type.decode(Packet(data))
                // Only decoded types are cached, so a missing file is looked up again on every
                // call.
                varBitTypeCache!!.put(id, type)
            }
            return type
        }

        /** The value of varbit [id] read from [VarpState.varps]. */
        @JvmStatic
        fun getVarbitValue(id: Int): Int {
            val type = getVarBitType(id)
            val bits = type.endBit - type.startBit
            // Example: startBit 4, endBit 7 gives bits 3 and mask (1 shl 4) - 1 = 15. A span of 32
            // bits needs -1 because 1 shl 32 wraps to 1 on the JVM.
            val mask = if (bits >= 31) -1 else (1 shl (bits + 1)) - 1
            val varps = VarpState.varps ?: return 0
            if (type.baseVar < 0 || type.baseVar >= varps.size) {
                return 0
            }
            // ushr shifts in zeros, so a negative varp cannot spread its sign bit into the result.
            return (varps[type.baseVar] ushr type.startBit) and mask
        }
    }
}
