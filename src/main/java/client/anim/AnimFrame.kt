/*
 * Decodes one animation frame against the AnimBase it is given. One cursor walks the header, which
 * holds a group count and one flag byte per group. A second cursor over the same bytes reads
 * signed smart transform values that start right after the flag bytes. Entries are staged in the
 * companion's shared 500-slot arrays and then copied into arrays of the exact size. After
 * releaseTempTransformBuffers has run, constructing a frame throws NullPointerException.
 */
package client.anim

import client.net.Packet

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ff")
public class AnimFrame(
    @OriginalArg(0) data: ByteArray,
    @OriginalArg(1) base: AnimBase?,
) {
    @OriginalMember(owner = "client!ff", name = "d", descriptor = "I")
    @JvmField
    public var length: Int = -1

    @OriginalMember(owner = "client!ff", name = "c", descriptor = "Lclient!nb;")
    @JvmField
    public var animBase: AnimBase? = base

    @OriginalMember(owner = "client!ff", name = "j", descriptor = "[I")
    @JvmField
    public val bases: IntArray

    @OriginalMember(owner = "client!ff", name = "h", descriptor = "[I")
    @JvmField
    public val transformX: IntArray

    @OriginalMember(owner = "client!ff", name = "k", descriptor = "[I")
    @JvmField
    public val transformY: IntArray

    @OriginalMember(owner = "client!ff", name = "e", descriptor = "[I")
    @JvmField
    public val transformZ: IntArray

    @OriginalMember(owner = "client!ff", name = "f", descriptor = "Z")
    public var hasAlphaTransform: Boolean = false

    init {
        val header = Packet(data)
        val transforms = Packet(data)
        // Bytes 0 and 1 hold the base id, which AnimFrameset reads before constructing the frame.
        header.cursor = 2

        val count = header.readUnsignedByte()
        var prevIndex = -1
        var entryCount = 0

        // With count 3, the flag bytes sit at offsets 3 to 5 and the transform values begin at
        // offset 6.
        transforms.cursor = header.cursor + count
        var flags = 0

        for (index in 0 until count) {
            flags = header.readUnsignedByte()
            // A zero flag byte means the group gets no entry and prevIndex stays where it was.
            if (flags <= 0) {
                continue
            }

            // Include the nearest skipped type-0 group since the last entry, with zero transforms
            if (animBase!!.types[index] != 0) {
                var i = index - 1
                // Only groups strictly between the previous entry and this one are searched,
                // walking downward. For example, with prevIndex 1, index 5, and types 0, 3, 0 at
                // groups 2 to 4, group 4 is chosen.
                if (prevIndex + 1 <= i) {
                    while (true) {
                        if (animBase!!.types[i] == 0) {
                            tmpBases!![entryCount] = i
                            tmpTransformX!![entryCount] = 0
                            tmpTransformY!![entryCount] = 0
                            tmpTransformZ!![entryCount] = 0
                            ++entryCount
                            break
                        }

                        if (i == prevIndex + 1) {
                            break
                        }

                        i--
                    }
                }
            }

            tmpBases!![entryCount] = index

            // Type-3 groups default to 128 on any axis whose bit is clear, and all other types
            // default to 0.
            var defaultValue = 0
            if (animBase!!.types[index] == 3) {
                defaultValue = 128
            }

            // Bits 1, 2 and 4 select X, Y and Z, and the values are read from the transform stream
            // in that order.
            if ((flags and 1) == 0) {
                tmpTransformX!![entryCount] = defaultValue
            } else {
                tmpTransformX!![entryCount] = transforms.readSmartSigned()
            }

            if ((flags and 2) == 0) {
                tmpTransformY!![entryCount] = defaultValue
            } else {
                tmpTransformY!![entryCount] = transforms.readSmartSigned()
            }

            if ((flags and 4) == 0) {
                tmpTransformZ!![entryCount] = defaultValue
            } else {
                tmpTransformZ!![entryCount] = transforms.readSmartSigned()
            }

            prevIndex = index
            entryCount++
            if (animBase!!.types[index] == 5) {
                hasAlphaTransform = true
            }
        }

        // The transform stream must end exactly at the end of the data; leftover or missing bytes
        // throw RuntimeException.
        if (transforms.cursor != data.size) {
            throw RuntimeException()
        }

        // The length counts inserted type-0 entries too, so it can exceed the number of flagged
        // groups. More than 500 entries would overrun the staging arrays.
        length = entryCount
        bases = IntArray(entryCount)
        transformX = IntArray(entryCount)
        transformY = IntArray(entryCount)
        transformZ = IntArray(entryCount)

        for (i in 0 until entryCount) {
            bases[i] = tmpBases!![i]
            transformX[i] = tmpTransformX!![i]
            transformY[i] = tmpTransformY!![i]
            transformZ[i] = tmpTransformZ!![i]
        }
    }

    /**
     * The staging arrays are shared by every instance and are overwritten on each construction.
     */
    public companion object {
        @OriginalMember(owner = "client!ff", name = "a", descriptor = "[I")
        public var tmpTransformZ: IntArray? = IntArray(500)

        @OriginalMember(owner = "client!ff", name = "b", descriptor = "[I")
        public var tmpBases: IntArray? = IntArray(500)

        @OriginalMember(owner = "client!ff", name = "g", descriptor = "[I")
        public var tmpTransformY: IntArray? = IntArray(500)

        @OriginalMember(owner = "client!ff", name = "i", descriptor = "[I")
        public var tmpTransformX: IntArray? = IntArray(500)

        @JvmStatic
        @OriginalMember(owner = "client!ff", name = "a", descriptor = "()V")
        public fun releaseTempTransformBuffers() {
            tmpBases = null
            tmpTransformX = null
            tmpTransformY = null
            tmpTransformZ = null
        }
    }
}
