/*
 * Describes one spot animation config. decode reads its opcode stream into model, animation,
 * scale, rotation, lighting and recolor fields, and getModel turns those into a SoftwareModel.
 * getModel builds a recolored, retextured and lit base model once per id and keeps it in the
 * shared spotAnimModelCache. For each call it then derives a static or animated model from that
 * base and applies scaling and quarter-turn rotation to the result. The id field must be set
 * before getModel runs, because it is the cache key.
 */
package client.proj

import client.anim.SeqType
import client.cs.CS2Interpreter
import client.model.Model
import client.model.SoftwareModel
import client.net.Packet
import client.util.DoublyLinkable
import client.util.LruCache

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ta")
class SpotAnimType : DoublyLinkable() {

    @OriginalMember(owner = "client!ta", name = "J", descriptor = "I")
    private var modelId = 0

    @OriginalMember(owner = "client!ta", name = "Z", descriptor = "[S")
    private var modifiedModelColors: ShortArray? = null

    @OriginalMember(owner = "client!ta", name = "ob", descriptor = "I")
    @JvmField
    var id = 0

    @OriginalMember(owner = "client!ta", name = "pb", descriptor = "[S")
    private var originalModelColors: ShortArray? = null

    @OriginalMember(owner = "client!ta", name = "Ub", descriptor = "[S")
    private var originalTextureColors: ShortArray? = null

    @OriginalMember(owner = "client!ta", name = "Wb", descriptor = "[S")
    private var modifiedTextureColors: ShortArray? = null

    @OriginalMember(owner = "client!ta", name = "rb", descriptor = "I")
    private var ambient = 0

    @OriginalMember(owner = "client!ta", name = "ib", descriptor = "I")
    private var contrast = 0

    @OriginalMember(owner = "client!ta", name = "db", descriptor = "I")
    private var rotation = 0

    @OriginalMember(owner = "client!ta", name = "Ob", descriptor = "I")
    @JvmField
    var animationId = -1

    @OriginalMember(owner = "client!ta", name = "sb", descriptor = "I")
    private var resizeZ = 128

    @OriginalMember(owner = "client!ta", name = "xb", descriptor = "I")
    private var resizeXY = 128

    @OriginalMember(owner = "client!ta", name = "a", descriptor = "(ILclient!jd;)V")
    fun decode(
        @OriginalArg(1) packet: Packet
    ) {
        // Reads opcode/value records until a zero opcode, so the stream must end with a 0 byte;
        // fields no opcode names keep their defaults.
        while (true) {
            val opcode = packet.readUnsignedByte()
            if (opcode == 0) {
                break
            }

            decodeOpcode(opcode, packet)
        }
    }

    @OriginalMember(owner = "client!ta", name = "a", descriptor = "(ZILclient!jd;)V")
    private fun decodeOpcode(
        @OriginalArg(1) opcode: Int,
        @OriginalArg(2) packet: Packet
    ) {
        when (opcode) {
            1 -> modelId = packet.readUnsignedShort()
            2 -> animationId = packet.readUnsignedShort()
            4 -> resizeXY = packet.readUnsignedShort()
            5 -> resizeZ = packet.readUnsignedShort()
            6 -> rotation = packet.readUnsignedShort()
            7 -> ambient = packet.readUnsignedByte()
            8 -> contrast = packet.readUnsignedByte()
            // Each of the count entries is an interleaved pair, original then replacement, so a
            // count of 2 reads four shorts; values above 32767 wrap to negative when converted to
            // Short.
            40 -> {
                val count = packet.readUnsignedByte()
                originalModelColors = ShortArray(count)
                modifiedModelColors = ShortArray(count)

                for (i in 0 until count) {
                    originalModelColors!![i] = packet.readUnsignedShort().toShort()
                    modifiedModelColors!![i] = packet.readUnsignedShort().toShort()
                }
            }

            // Uses the same pair layout as opcode 40 but for textures; a count of 0 leaves empty,
            // non-null arrays.
            41 -> {
                val count = packet.readUnsignedByte()
                modifiedTextureColors = ShortArray(count)
                originalTextureColors = ShortArray(count)

                for (i in 0 until count) {
                    originalTextureColors!![i] = packet.readUnsignedShort().toShort()
                    modifiedTextureColors!![i] = packet.readUnsignedShort().toShort()
                }
            }
        }
    }

    @OriginalMember(owner = "client!ta", name = "c", descriptor = "(II)Lclient!od;")
    fun getModel(
        @OriginalArg(1) frame: Int
    ): SoftwareModel? {
        // Recoloring and lighting run only on a cache miss; returns null when the model file
        // cannot be loaded.
        var model = spotAnimModelCache!!.get(id) as SoftwareModel?
        if (model == null) {
            val baseModel = Model.loadModelFromIndex(CS2Interpreter.js5Models!!, modelId) ?: return null
            if (originalModelColors != null) {
                for (i in originalModelColors!!.indices) {
                    baseModel.recolorFace(originalModelColors!![i], modifiedModelColors!![i])
                }
            }
            if (originalTextureColors != null) {
                for (i in originalTextureColors!!.indices) {
                    baseModel.retextureFace(originalTextureColors!![i], modifiedTextureColors!![i])
                }
            }
            // Lighting runs after recoloring and retexturing so the new colors are lit; decoded
            // ambient and contrast are offsets added to 64 and 850, with a fixed light direction
            // of (-30, -50, -30).
            model = baseModel.calculateLighting(64 + ambient, 850 + contrast, -30, -50, -30)
            spotAnimModelCache!!.put(id, model)
        }
        val result: SoftwareModel
        // A frame of -1 or no animation gives a static copy; otherwise the sequence transforms the
        // cached model for that frame.
        if (animationId == -1 || frame == -1) {
            result = model.buildSharedAlt(true)
        } else {
            result = SeqType.getSeqType(animationId).applyTransformSpotAnimModel(model, frame)
        }
        if (resizeXY != 128 || resizeZ != 128) {
            // Scaling is skipped only when both resize fields are still 128; resizeXY goes to the
            // first and third axes and resizeZ to the middle one.
            result.scale(resizeXY, resizeZ, resizeXY)
        }
        // Only exact quarter-turn values are applied, as that many clockwise turns (180 means two
        // calls); any other nonzero rotation leaves the model unrotated.
        if (rotation != 0) {
            if (rotation == 90) {
                result.rotateClockwise()
            }
            if (rotation == 180) {
                result.rotateClockwise()
                result.rotateClockwise()
            }
            if (rotation == 270) {
                result.rotateClockwise()
                result.rotateClockwise()
                result.rotateClockwise()
            }
        }
        return result
    }

    companion object {

        /**
         * Shared by every SpotAnimType and keyed by type id, created with a size of 30.
         */
        @OriginalMember(owner = "client!ge", name = "Wb", descriptor = "Lclient!ja;")
        @JvmField
        var spotAnimModelCache: LruCache? = LruCache(30)
    }
}
