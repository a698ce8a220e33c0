/*
 * Holds one shared outgoing buffer, constructed with 5000, and writes fixed-layout client messages
 * into it, each an opcode byte followed by its fields in a set order. destroy() clears the buffer,
 * after which the senders' !! access throws.
 */
package client.net

import client.boot.GameShell
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object OutboundPacket {

    @OriginalMember(owner = "client!ga", name = "mb", descriptor = "Lclient!ge;")
    @JvmField
    var outPacket: PacketBit? = PacketBit(5000)

    @OriginalMember(owner = "client!ga", name = "xb", descriptor = "I")
    @JvmField
    @Volatile var mouseY = -1

    @JvmStatic
    @OriginalMember(owner = "client!ga", name = "a", descriptor = "(B)V")
    fun destroy() {
        OutboundPacket.outPacket = null
        GameShell.fpsSampleTimes = null
    }

    @JvmStatic
    @OriginalMember(owner = "client!ga", name = "f", descriptor = "(II)I")
    fun nextPowerOfTwo(
        @OriginalArg(0) value: Int
    ): Int {
        // Smears the highest set bit of value - 1 into all lower bits, then adds one: 100 gives
        // 99, then 127, then 128. 64 stays 64, and 0 gives -1, then all bits set, then 0.
        var n = value - 1
        n = n or (n ushr 1)
        n = n or (n ushr 2)
        n = n or (n ushr 4)
        n = n or (n ushr 8)
        n = n or (n ushr 16)
        return n + 1
    }

    @OriginalMember(owner = "client!uc", name = "a", descriptor = "(IZI)V")
    fun sendWidgetAction(
        @OriginalArg(0) slot: Int,
        @OriginalArg(2) widgetId: Int
    ) {
        // Opcode 172, then the widget id as a little-endian int and the slot via writeShortAdd, in
        // that order.
        OutboundPacket.outPacket!!.writeByte(172)
        OutboundPacket.outPacket!!.writeIntLE(widgetId)
        OutboundPacket.outPacket!!.writeShortAdd(slot)
    }

    @OriginalMember(owner = "client!qd", name = "g", descriptor = "(I)V")
    fun sendIdleLogout() {
        OutboundPacket.outPacket!!.writeByte(23)
        OutboundPacket.outPacket!!.writeLong(0L)
    }
}
