/*
 * Holds one color config: decode reads a 24-bit RGB color, and postDecode converts it into int
 * lightness, saturation, chroma and hueMultiplier fields. getFluType loads, decodes and converts a
 * type on a cache miss. Because of that order, postDecode runs even when no file exists, and the
 * color then stays 0.
 */
package client.scene

import client.net.Packet
import client.proj.ProjectileState
import client.util.DoublyLinkable

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ee")
class FluType : DoublyLinkable() {

    @OriginalMember(owner = "client!ee", name = "L", descriptor = "I")
    @JvmField
    var lightness = 0

    @OriginalMember(owner = "client!ee", name = "N", descriptor = "I")
    @JvmField
    var saturation = 0

    @OriginalMember(owner = "client!ee", name = "db", descriptor = "I")
    @JvmField
    var hueMultiplier = 0

    @OriginalMember(owner = "client!ee", name = "fb", descriptor = "I")
    @JvmField
    var chroma = 0

    @OriginalMember(owner = "client!ee", name = "M", descriptor = "I")
    private var color = 0

    @OriginalMember(owner = "client!ee", name = "a", descriptor = "(IZ)V")
    private fun rgbToHsl(
        @OriginalArg(0) rgb: Int
    ) {
        // Channels are divided by 256, so 255 maps to about 0.996 and values stay below 1.
        val r = (rgb shr 16 and 0xFF) / 256.0
        val g = (rgb shr 8 and 0xFF) / 256.0
        val b = (rgb and 0xFF) / 256.0

        var min = r
        if (g < min) {
            min = g
        }
        var max = r
        if (g > max) {
            max = g
        }
        if (b > max) {
            max = b
        }
        if (b < min) {
            min = b
        }
        var h = 0.0
        var s = 0.0
        // Pure red 0xFF0000 gives min 0, max 0.996 and l 0.498, so lightness is 127.
        val l = (min + max) / 2.0

        lightness = (l * 256.0).toInt()

        if (lightness < 0) {
            lightness = 0
        } else if (lightness > 255) {
            lightness = 255
        }

        // Gray colors, where min equals max, keep hue and saturation at 0.
        if (min != max) {
            if (l < 0.5) {
                s = (max - min) / (min + max)
            }

            // Hue is counted in sixths: the branch for the largest channel adds 0, 2 or 4, so pure
            // green gives 2 before the division by 6.
            if (max == r) {
                h = (g - b) / (max - min)
            } else if (max == g) {
                h = (b - r) / (max - min) + 2.0
            } else if (b == max) {
                h = (r - g) / (max - min) + 4.0
            }

            if (l >= 0.5) {
                s = (max - min) / (2.0 - max - min)
            }
        }

        // Chroma is l or 1 - l, whichever is smaller, times saturation times 512; pure red gives
        // 0.498 * 1.0 * 512 = 255, while its saturation 256 is clamped to 255.
        if (l > 0.5) {
            chroma = ((1.0 - l) * s * 512.0).toInt()
        } else {
            chroma = (l * s * 512.0).toInt()
        }

        saturation = (s * 256.0).toInt()

        if (saturation < 0) {
            saturation = 0
        } else if (saturation > 255) {
            saturation = 255
        }

        h /= 6.0

        // Chroma is kept at least 1, so black gets 1 instead of 0; pure green yields hueMultiplier
        // (2 / 6) * 255 = 85.
        if (chroma < 1) {
            chroma = 1
        }

        hueMultiplier = (h * chroma).toInt()
    }

    @OriginalMember(owner = "client!ee", name = "a", descriptor = "(ZILclient!jd;)V")
    fun decode(
        @OriginalArg(1) id: Int,
        @OriginalArg(2) packet: Packet
    ) {
        // Reads opcodes until a 0 byte; only opcode 1, a 3-byte color, is read, and the id
        // argument plays no part in decoding.
        while (true) {
            val opcode = packet.readUnsignedByte()
            if (opcode == 0) {
                break
            }

            decodeOpcode(id, packet, opcode)
        }
    }

    @OriginalMember(owner = "client!ee", name = "a", descriptor = "(IILclient!jd;I)V")
    private fun decodeOpcode(
        @OriginalArg(0) id: Int,
        @OriginalArg(2) packet: Packet,
        @OriginalArg(3) opcode: Int
    ) {
        if (opcode == 1) {
            color = packet.readMedium()
        }
    }

    @OriginalMember(owner = "client!ee", name = "a", descriptor = "(B)V")
    fun postDecode() {
        rgbToHsl(color)
    }

    companion object {

        @JvmStatic
        @OriginalMember(owner = "client!vf", name = "a", descriptor = "(II)Lclient!ee;")
        fun getFluType(
            @OriginalArg(1) id: Int
        ): FluType {
            // Types are cached in ProjectileState.fluTypeCache, keyed by id.
            var fluType = ProjectileState.fluTypeCache!!.get(id) as FluType?

            if (fluType != null) {
                return fluType
            }

            // Reads file id from group 1 of js5FloorIndex; a null result leaves the default color
            // 0.
            val data = FloType.js5FloorIndex!!.getFile(1, id)

            fluType = FluType()

            if (data != null) {
                fluType.decode(id, Packet(data))
            }

            fluType.postDecode()
            ProjectileState.fluTypeCache!!.put(id, fluType)
            return fluType
        }
    }
}
