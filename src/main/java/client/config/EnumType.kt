package client.config

import client.i18n.GermanLocalization
import client.i18n.JagString
import client.net.Packet
import client.util.DoublyLinkable
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Enum definition, cached by [EnumTypeCache]. The opcode stream sets the key/value element
 * types, optional defaults, and the parallel [keys] / value arrays.
 *
 * Opcodes: 1 keyType, 2 valueType, 3 defaultString, 4 defaultInt, 5 strings array, 6 int array.
 * @see client!se
 */
@OriginalClass("client!se")
class EnumType : DoublyLinkable() {

    /** @see client!se.J */
    @OriginalMember(owner = "client!se", name = "J", descriptor = "[I")
    var keys: IntArray? = null

    /** @see client!se.M */
    @OriginalMember(owner = "client!se", name = "M", descriptor = "[I")
    var intValues: IntArray? = null

    /** @see client!se.N */
    @OriginalMember(owner = "client!se", name = "N", descriptor = "[Lclient!ec;")
    var stringValues: Array<JagString?>? = null

    /** @see client!se.U */
    @OriginalMember(owner = "client!se", name = "U", descriptor = "I")
    var defaultInt: Int = 0

    /** @see client!se.ab */
    @OriginalMember(owner = "client!se", name = "ab", descriptor = "I")
    var valueType: Int = 0

    /** @see client!se.db */
    @OriginalMember(owner = "client!se", name = "db", descriptor = "I")
    var keyType: Int = 0

    /** @see client!se.I */
    @OriginalMember(owner = "client!se", name = "I", descriptor = "Lclient!ec;")
    var defaultString: JagString? = GermanLocalization.STR_NULL

    /** @see client!se.P */
    @OriginalMember(owner = "client!se", name = "P", descriptor = "I")
    var size: Int = 0

    /**
     * Parses opcode-prefixed records until the terminator (`0`), dispatching each to [decodeOpcode].
     * @see client!se.a
     */
    @OriginalMember(owner = "client!se", name = "a", descriptor = "(Lclient!jd;I)V")
    fun decode(@OriginalArg(0) packet: Packet) {
        // Records carry no length, so an unknown opcode consumes nothing and the next byte is read
        // as the following opcode.
        while (true) {
            val opcode: Int = packet.readUnsignedByte()
            if (opcode == 0) return
            this.decodeOpcode(opcode, packet)
        }
    }

    /**
     * Applies a single enum opcode (1..6) from [decode]; opcodes 5/6 read a sized key/value array.
     * @see client!se.a
     */
    @OriginalMember(owner = "client!se", name = "a", descriptor = "(IILclient!jd;)V")
    private fun decodeOpcode(@OriginalArg(0) opcode: Int, @OriginalArg(2) packet: Packet) {
        // Opcodes outside 1..6 are ignored here without reading their payload, which
        // desynchronises the rest of the stream.
        when (opcode) {
            1 -> {
                keyType = packet.readUnsignedByte()
            }
            2 -> {
                valueType = packet.readUnsignedByte()
            }
            3 -> {
                defaultString = packet.readString()
            }
            4 -> {
                defaultInt = packet.readInt()
            }
            5 -> {
                // Size is an unsigned short, so at most 65535 entries.
                size = packet.readUnsignedShort()
                stringValues = arrayOfNulls(size)
                // Opcodes 5 and 6 both replace keys and size; if both appear, the later one's keys
                // win and the other value array no longer lines up with them.
                keys = IntArray(size)
                for (i in 0 until size) {
                    // Each entry is a 4-byte key immediately followed by its value, so keys and
                    // values are interleaved, not two separate blocks.
                    keys!![i] = packet.readInt()
                    stringValues!![i] = packet.readString()
                }
            }
            6 -> {
                size = packet.readUnsignedShort()
                intValues = IntArray(size)
                keys = IntArray(size)
                for (i in 0 until size) {
                    keys!![i] = packet.readInt()
                    intValues!![i] = packet.readInt()
                }
            }
        }
    }

}
