/*
 * Parses a binary skeleton definition into a transform type and a label list for each group. The
 * layout is one unsigned byte for the group count, then one type byte per group, then one
 * label-count byte per group, and then the label bytes group by group.
 */
package client.anim

import client.net.Packet
import client.util.Linkable

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!nb")
public class AnimBase(
    @OriginalArg(0) id: Int,
    @OriginalArg(1) data: ByteArray,
) : Linkable() {
    @OriginalMember(owner = "client!nb", name = "x", descriptor = "I")
    public val id: Int

    @OriginalMember(owner = "client!nb", name = "A", descriptor = "I")
    private val groupCount: Int

    @OriginalMember(owner = "client!nb", name = "r", descriptor = "[[I")
    @JvmField
    public val labels: Array<IntArray?>

    @OriginalMember(owner = "client!nb", name = "v", descriptor = "[I")
    @JvmField
    public val types: IntArray

    init {
        this.id = id

        val packet = Packet(data)
        groupCount = packet.readUnsignedByte()

        labels = arrayOfNulls(groupCount)
        types = IntArray(groupCount)

        for (i in 0 until groupCount) {
            types[i] = packet.readUnsignedByte()
        }

        // All label counts come before any label, so every array is sized before the next loop
        // fills them.
        for (i in 0 until groupCount) {
            labels[i] = IntArray(packet.readUnsignedByte())
        }

        for (i in 0 until groupCount) {
            // Labels are read in group order, so counts [2, 1] followed by bytes a, b, c give
            // group 0 the labels a and b, and group 1 the label c.
            for (k in labels[i]!!.indices) {
                labels[i]!![k] = packet.readUnsignedByte()
            }
        }
    }
}
