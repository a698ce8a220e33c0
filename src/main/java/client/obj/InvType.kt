/*
 * Loads inventory definitions from cache group 5 and memoises them in ObjType.invTypeCache. On a
 * miss, getInvType decodes the file's opcode stream into a new InvType. It stores that object even
 * when the file is absent, so a missing id yields a default definition with size 0 and is not read
 * again. decode reads opcodes until it meets a 0.
 */
package client.obj

import client.cache.Js5Group5Index
import client.net.Packet
import client.util.DoublyLinkable

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!u")
public class InvType : DoublyLinkable() {

    @OriginalMember(owner = "client!u", name = "M", descriptor = "I")
    @JvmField
    public var size: Int = 0

    @OriginalMember(owner = "client!u", name = "a", descriptor = "(Lclient!jd;I)V")
    public fun decode(@OriginalArg(0) packet: Packet) {
        while (true) {
            val opcode = packet.readUnsignedByte()
            if (opcode == 0) {
                break
            }

            this.decodeOpcode(packet, opcode)
        }
    }

    @OriginalMember(owner = "client!u", name = "a", descriptor = "(Lclient!jd;II)V")
    private fun decodeOpcode(@OriginalArg(0) packet: Packet, @OriginalArg(2) opcode: Int) {
        // Only opcode 2 is handled, and it reads the size as an unsigned short. Any other opcode
        // reads no bytes.
        if (opcode == 2) {
            this.size = packet.readUnsignedShort()
        }
    }

    public companion object {

        @OriginalMember(owner = "client!na", name = "a", descriptor = "(II)Lclient!u;")
        public fun getInvType(@OriginalArg(0) invId: Int): InvType {
            val invTypeCache = ObjType.invTypeCache!!
            var invType = invTypeCache.get(invId) as InvType?
            if (invType != null) {
                return invType
            }

            val data = Js5Group5Index.js5Group5Index!!.getFile(5, invId)
            invType = InvType()
            if (data != null) {
                invType.decode(Packet(data))
            }
            invTypeCache.put(invId, invType)
            return invType
        }
    }
}
