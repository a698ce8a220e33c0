package client.cs

import client.i18n.JagString
import client.net.Packet
import client.util.DoublyLinkable
import client.util.LruCache

import kotlin.jvm.JvmField

/**
 * A decoded client script (archive 12, group = script id, file 0). Format, big-endian:
 * ```
 * s32 instructionCount
 * u16 intLocalCount, u16 stringLocalCount, u16 intArgCount, u16 stringArgCount
 * per instruction: u16 opcode, then its operand: a 0-terminated string for opcode 3 (push
 * string), an s32 for every other opcode
 * ```
 * The arguments are the first locals: int args fill int locals 0.., string args string locals 0...
 */
class ClientScript : DoublyLinkable() {
    @JvmField
    var opcodes: IntArray = IntArray(0)

    @JvmField
    var intOperands: IntArray = IntArray(0)

    @JvmField
    var stringOperands: Array<JagString?> = arrayOfNulls(0)

    @JvmField
    var intLocalCount: Int = 0

    @JvmField
    var stringLocalCount: Int = 0

    @JvmField
    var intArgCount: Int = 0

    @JvmField
    var stringArgCount: Int = 0

    companion object {
        /**
         * Decoded scripts keyed by script id as a Long; loadScript reads and fills it.
         */
        @JvmField
        var clientScriptCache: LruCache? = LruCache(128)

        /** Decodes one script file. */
        fun decode(data: ByteArray): ClientScript {
            val packet = Packet(data)
            val script = ClientScript()
            // Signed: a negative count makes the array allocation below throw.
            val count = packet.readInt()
            script.intLocalCount = packet.readUnsignedShort()
            script.stringLocalCount = packet.readUnsignedShort()
            script.intArgCount = packet.readUnsignedShort()
            script.stringArgCount = packet.readUnsignedShort()
            script.opcodes = IntArray(count)
            script.intOperands = IntArray(count)
            // Parallel by instruction index. A PUSH_STRING keeps int operand 0, and every other
            // instruction a null string operand.
            script.stringOperands = arrayOfNulls(count)
            for (i in 0 until count) {
                val opcode = packet.readUnsignedShort()
                script.opcodes[i] = opcode
                // Only opcode 3 carries a string; reading any other opcode's operand as a string
                // would misalign everything after it.
                if (opcode == CS2Interpreter.PUSH_STRING) {
                    script.stringOperands[i] = packet.readString()
                } else {
                    script.intOperands[i] = packet.readInt()
                }
            }
            return script
        }
    }
}
