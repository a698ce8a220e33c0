package client.npc

import client.anim.SeqType
import client.cache.Js5MasterProvider
import client.i18n.JagString
import client.model.Model
import client.model.SoftwareModel
import client.net.Packet
import client.util.DoublyLinkable
import client.varp.VarBitType
import client.varp.VarpState
import kotlin.jvm.JvmField

/**
 * An NPC config (config group 9).
 *
 * Opcodes (0 ends): 1 = u8 n, n times u16 model id; 2 = string name; 12 = u8 size; 13 = u16 stand sequence;
 * 14 = u16 walk sequence; 15 = u16 turn-in-place sequence while the rotation increases;
 * 16 = u16 turn-in-place sequence while it decreases; 17 = u16 walk-backward, u16 walk sequence
 * used when the step lies 256..768 units ahead of the facing (rotation increasing), u16 walk
 * sequence used when it lies 1280..1792 ahead; 40 = recolour (u8 n, n pairs of u16 from, to);
 * 41 = retexture (same layout); 97 = u16 scale XZ; 98 = u16 scale Y (128 = 1); 99 = drawn with
 * render priority; 100 = u8 ambient; 101 = u8 contrast; 106 = multi-NPC (u16 varbit, u16 varp,
 * 65535 = none, u8 n, n times u16 NPC id with 65535 = hidden); 107 = not clickable;
 * 110 = u16 turn speed; 30..34 = string option 1..5. Sequence ids of 65535 mean none.
 */
class NpcType : DoublyLinkable() {

    @JvmField var id: Int = 0
    @JvmField var name: JagString? = null
    @JvmField var ops: Array<JagString?>? = arrayOfNulls(5)
    @JvmField var size: Int = 1
    @JvmField var turnSpeed: Int = 32

    @JvmField var standAnimation: Int = -1
    @JvmField var walkAnimation: Int = -1
    @JvmField var turnCcwAnimation: Int = -1
    @JvmField var turnCwAnimation: Int = -1
    @JvmField var walkRightAnimation: Int = -1
    @JvmField var walkLeftAnimation: Int = -1
    @JvmField var walkBackAnimation: Int = -1

    @JvmField var hasRenderPriority: Boolean = false
    @JvmField var isClickable: Boolean = true

    private var modelIds: IntArray? = null
    private var recolorFrom: ShortArray? = null
    private var recolorTo: ShortArray? = null
    private var retextureFrom: ShortArray? = null
    private var retextureTo: ShortArray? = null
    private var resizeXZ = 128
    private var resizeY = 128
    private var ambient = 0
    private var contrast = 0
    private var multiNpcVarbit = -1
    private var multiNpcVarp = -1
    private var multiNpcIds: IntArray? = null

    fun decode(packet: Packet) {
        while (true) {
            val opcode = packet.readUnsignedByte()
            if (opcode == 0) {
                break
            }
            // Unknown opcodes read no bytes, so any payload they carry would be taken as the next
            // opcode.
            decodeOpcode(opcode, packet)
        }
    }

    private fun readId(packet: Packet): Int {
        val v = packet.readUnsignedShort()
        return if (v == 65535) -1 else v
    }

    private fun decodeOpcode(opcode: Int, packet: Packet) {
        when (opcode) {
            1 -> {
                val count = packet.readUnsignedByte()
                // Model ids are read whole; 65535 is kept rather than mapped to -1.
                modelIds = IntArray(count) { packet.readUnsignedShort() }
            }
            2 -> name = packet.readString()
            12 -> size = packet.readUnsignedByte()
            13 -> standAnimation = readId(packet)
            14 -> walkAnimation = readId(packet)
            15 -> turnCwAnimation = readId(packet)
            16 -> turnCcwAnimation = readId(packet)
            17 -> {
                // Wire order is backward, then the two walk-to-the-side sequences.
                walkBackAnimation = readId(packet)
                walkRightAnimation = readId(packet)
                walkLeftAnimation = readId(packet)
            }
            in 30..34 -> ops!![opcode - 30] = packet.readString()
            40 -> {
                val pairs = packet.readShortPairs()
                recolorFrom = pairs[0]
                recolorTo = pairs[1]
            }
            41 -> {
                val pairs = packet.readShortPairs()
                retextureFrom = pairs[0]
                retextureTo = pairs[1]
            }
            97 -> resizeXZ = packet.readUnsignedShort()
            98 -> resizeY = packet.readUnsignedShort()
            99 -> hasRenderPriority = true
            100 -> ambient = packet.readUnsignedByte()
            101 -> contrast = packet.readUnsignedByte()
            106 -> {
                multiNpcVarbit = readId(packet)
                multiNpcVarp = readId(packet)
                val count = packet.readUnsignedByte()
                // Entries of 65535 become -1, which getMultiNpc treats as hidden.
                multiNpcIds = IntArray(count) { readId(packet) }
            }
            107 -> isClickable = false
            110 -> turnSpeed = packet.readUnsignedShort()
        }
    }

    fun postDecode() {
        // An opcode 12 value of 0 would give a size of 0 tiles; it is raised to 1.
        if (size < 1) {
            size = 1
        }
    }

    /** The variant selected by the varbit/varp, itself when this is not a multi-NPC, or null when hidden. */
    fun getMultiNpc(): NpcType? {
        val ids = multiNpcIds ?: return this
        var value = -1
        // The varbit wins over the varp when both are set.
        if (multiNpcVarbit != -1) {
            value = VarBitType.getVarbitValue(multiNpcVarbit)
        } else if (multiNpcVarp != -1) {
            val varps = VarpState.varps
            // A missing or short varp table leaves the value at -1, which hides the NPC.
            if (varps != null && multiNpcVarp < varps.size) {
                value = varps[multiNpcVarp]
            }
        }
        // The value indexes the id list; out of range or a -1 entry means hidden.
        if (value < 0 || value >= ids.size || ids[value] == -1) {
            return null
        }
        return NpcRepository.getNpcType(ids[value])
    }

    /** False when the varbit/varp-selected variant is hidden. */
    val isMultiNpcVisible: Boolean
        get() = getMultiNpc() != null

    /**
     * The lit model posed by [primarySeq] at [primaryFrame], or by [secondarySeq] at
     * [secondaryFrame] when there is no primary sequence; null while model files are missing.
     */
    fun getAnimatedModel(secondarySeq: SeqType?, primaryFrame: Int, primarySeq: SeqType?, secondaryFrame: Int): SoftwareModel? {
        if (multiNpcIds != null) {
            // A multi-NPC has no model of its own; the selected variant supplies it, and a hidden
            // one returns null.
            val variant = getMultiNpc() ?: return null
            return variant.getAnimatedModel(secondarySeq, primaryFrame, primarySeq, secondaryFrame)
        }
        val cache = NpcRepository.npcModelCache
        // Cached by NPC id, so the cache holds the lit, recoloured but unanimated model.
        var model = cache?.get(id) as SoftwareModel?
        if (model == null) {
            val ids = modelIds ?: return null
            val index = Js5MasterProvider.js5ModelIndex ?: return null
            var ready = true
            val parts = arrayOfNulls<Model>(ids.size)
            for (i in ids.indices) {
                parts[i] = Model.loadModelFromIndex(index, ids[i])
                // Keeps trying every part so each load is started even after one is missing.
                if (parts[i] == null) {
                    ready = false
                }
            }
            if (!ready) {
                // Nothing is cached until all parts load, so a later call tries again.
                return null
            }
            // A single part is used as is; several are merged into one model.
            val base = if (parts.size == 1) parts[0]!! else Model(parts, parts.size)
            base.recolour(recolorFrom, recolorTo, retextureFrom, retextureTo)
            model = base.calculateLighting(64 + ambient, 850 + contrast, -30, -50, -30)
            cache?.put(id, model)
        }
        val result = when {
            primarySeq != null -> primarySeq.applyTransformSpotAnimModel(model, primaryFrame)
            secondarySeq != null -> secondarySeq.applyTransformSpotAnimModel(model, secondaryFrame)
            else -> model.buildSharedAlt(true)
        }
        // 128 means unchanged on both axes; 256 on XZ doubles width and depth.
        if (resizeXZ != 128 || resizeY != 128) {
            // The XZ factor is passed for both X and Z.
            result.scale(resizeXZ, resizeY, resizeXZ)
        }
        return result
    }
}
