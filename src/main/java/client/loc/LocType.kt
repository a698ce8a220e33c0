package client.loc

import client.cache.Js5MasterProvider
import client.i18n.JagString
import client.model.Model
import client.model.SoftwareModel
import client.net.Packet
import client.player.PlayerDesignDefaults
import client.util.DoublyLinkable
import client.varp.VarBitType
import client.varp.VarpState
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A location (scenery) config (config group 6). `sizeX` spans the first scene axis, `sizeY` the
 * second.
 *
 * Opcodes (0 ends): 1 = u8 n, n times (u16 model id, u8 shape); 5 = u8 n, n times u16 model id
 * (all for shape 10); 2 = string name; 14 = u8 sizeX; 15 = u8 sizeY; 17 = blocks neither walking nor
 * projectiles; 18 = does not block projectiles; 28 = u8 wall decoration offset; 29 = u8 ambient;
 * 30..34 = string option 1..5;
 * 39 = u8 contrast; 40 = recolour (u8 n, n pairs of u16 from, to); 41 = retexture (same layout);
 * 77 = multi-loc (u16 varbit, u16 varp, 65535 = none, u8 n, n times u16 loc id with
 * 65535 = none); 78 = u16 looping ambient sound id, u8 audible radius in tiles;
 * 79 = u16 minimum delay, u16 maximum delay between one-shot sounds, u8 audible radius,
 * u8 n, n times u16 one-shot sound id.
 */
class LocType : DoublyLinkable() {

    @JvmField var id: Int = 0
    @JvmField var name: JagString? = null
    @JvmField var ops: Array<JagString?>? = arrayOfNulls(5)
    @JvmField var sizeX: Int = 1
    @JvmField var sizeY: Int = 1
    /**
     * Opcode 17 clears both flags, opcode 18 only blockRange.
     */
    @JvmField var blockWalk: Boolean = true
    @JvmField var blockRange: Boolean = true
    /**
     * Default 16 when opcode 28 is absent; addLocToScene uses it only for shapes 5 and 8.
     */
    @JvmField var decorOffset: Int = 16

    @JvmField var multiLocIds: IntArray? = null
    /**
     * -1 when absent, as readId turns 65535 into -1.
     */
    private var multiLocVarbit = -1
    private var multiLocVarp = -1

    /** The looping ambient sound id, or -1. */
    @JvmField var loopSoundId: Int = -1

    /** The one-shot sound ids played at random intervals. */
    @JvmField var randomSoundIds: IntArray? = null

    /** The audible radius of the sounds in tiles. */
    @JvmField var soundRadius: Int = 0

    /** The maximum delay between one-shot sounds. */
    @JvmField var soundDelayMax: Int = 0

    /** The minimum delay between one-shot sounds. */
    @JvmField var soundDelayMin: Int = 0

    /**
     * A null modelShapes means every id is for shape 10, as opcode 5 sets.
     */
    private var modelIds: IntArray? = null
    private var modelShapes: IntArray? = null
    private var recolorFrom: ShortArray? = null
    private var recolorTo: ShortArray? = null
    private var retextureFrom: ShortArray? = null
    private var retextureTo: ShortArray? = null
    private var ambient = 0
    private var contrast = 0

    fun decode(packet: Packet) {
        while (true) {
            val opcode = packet.readUnsignedByte()
            if (opcode == 0) {
                break
            }
            decodeOpcode(opcode, packet)
        }
    }

    private fun readId(packet: Packet): Int {
        val v = packet.readUnsignedShort()
        // 65535 is the none value of these u16 ids.
        return if (v == 65535) -1 else v
    }

    private fun decodeOpcode(opcode: Int, packet: Packet) {
        when (opcode) {
            1 -> {
                val count = packet.readUnsignedByte()
                // A repeated opcode 1 or 5 replaces the earlier lists.
                modelIds = IntArray(count)
                modelShapes = IntArray(count)
                for (i in 0 until count) {
                    modelIds!![i] = packet.readUnsignedShort()
                    modelShapes!![i] = packet.readUnsignedByte()
                }
            }
            5 -> {
                val count = packet.readUnsignedByte()
                // Dropping the shapes makes modelIdsFor treat every id as shape 10.
                modelShapes = null
                modelIds = IntArray(count) { packet.readUnsignedShort() }
            }
            2 -> name = packet.readString()
            14 -> sizeX = packet.readUnsignedByte()
            15 -> sizeY = packet.readUnsignedByte()
            17 -> {
                blockWalk = false
                blockRange = false
            }
            18 -> blockRange = false
            28 -> decorOffset = packet.readUnsignedByte()
            29 -> ambient = packet.readUnsignedByte()
            in 30..34 -> ops!![opcode - 30] = packet.readString()
            39 -> contrast = packet.readUnsignedByte()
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
            77 -> {
                multiLocVarbit = readId(packet)
                multiLocVarp = readId(packet)
                val count = packet.readUnsignedByte()
                multiLocIds = IntArray(count) { readId(packet) }
            }
            78 -> {
                loopSoundId = packet.readUnsignedShort()
                soundRadius = packet.readUnsignedByte()
            }
            79 -> {
                soundDelayMin = packet.readUnsignedShort()
                soundDelayMax = packet.readUnsignedShort()
                // Shares soundRadius with opcode 78; whichever comes last wins.
                soundRadius = packet.readUnsignedByte()
                val count = packet.readUnsignedByte()
                randomSoundIds = IntArray(count) { packet.readUnsignedShort() }
            }
        }
    }

    /** The variant picked by the varbit/varp value, or null when none is (or this is no multi-loc). */
    val multiLoc: LocType?
        get() {
            val ids = multiLocIds ?: return null
            var value = -1
            // A varbit takes precedence; the varp is read only when no varbit is set.
            if (multiLocVarbit != -1) {
                value = VarBitType.getVarbitValue(multiLocVarbit)
            } else if (multiLocVarp != -1) {
                val varps = VarpState.varps
                // An out-of-range varp leaves value at -1, giving null.
                if (varps != null && multiLocVarp < varps.size) {
                    value = varps[multiLocVarp]
                }
            }
            // Example: ids [12, -1] with value 0 gives type 12, with value 1 or 2 null.
            if (value < 0 || value >= ids.size || ids[value] == -1) {
                return null
            }
            return getLocType(ids[value])
        }

    /** The model ids used for [shape]; an empty array when this type has none for it. */
    private fun modelIdsFor(shape: Int): IntArray {
        val ids = modelIds ?: return IntArray(0)
        val shapes = modelShapes
        if (shapes == null) {
            // Without a shape list the ids serve only shape 10.
            return if (shape == 10) ids else IntArray(0)
        }
        var count = 0
        // First pass counts, so the result array is sized exactly.
        for (s in shapes) if (s == shape) count++
        val result = IntArray(count)
        var n = 0
        for (i in ids.indices) if (shapes[i] == shape) result[n++] = ids[i]
        return result
    }

    /** True when every model file for [shape] is loaded (starting the loads of those that are not). */
    fun isModelReadyForType(shape: Int): Boolean {
        val ids = modelIdsFor(shape)
        if (ids.isEmpty()) {
            // No models for the shape means nothing to wait for.
            return true
        }
        val index = Js5MasterProvider.js5ModelIndex ?: return false
        var ready = true
        // No early exit, so isFileReady is called for every id.
        for (id in ids) {
            if (!index.isFileReady(id, 0)) {
                ready = false
            }
        }
        return ready
    }

    /** The lit model for [shape] turned by [angle] quarter turns, or null when missing. */
    fun getModel(shape: Int, angle: Int): SoftwareModel? {
        // Id from bit 10 up, shape in bits 3..7, angle in bits 0..1: id 3, shape 10, angle 1 gives
        // 3072 + 80 + 1 = 3153.
        val key = (id.toLong() shl 10) + (shape shl 3) + (angle and 3)
        val cache = LocationModelCache.locModelCache
        // Keyed by the requested shape, so shapes 5..8 are cached apart though they share the
        // shape 4 models.
        val cached = cache?.get(key) as SoftwareModel?
        if (cached != null) {
            return cached
        }
        // Diagonal centrepieces use the centrepiece models, and every wall decoration the shape 4 ones.
        val modelShape = when (shape) {
            11 -> 10
            in 5..8 -> 4
            else -> shape
        }
        val ids = modelIdsFor(modelShape)
        if (ids.isEmpty()) {
            return null
        }
        val index = Js5MasterProvider.js5ModelIndex ?: return null
        val parts = arrayOfNulls<Model>(ids.size)
        for (i in ids.indices) {
            // Any missing part gives null and nothing is cached, so a later call tries again.
            parts[i] = Model.loadModelFromIndex(index, ids[i]) ?: return null
        }
        // A single part is used as loaded; several are merged into one model.
        val base = if (parts.size == 1) parts[0]!! else Model(parts, parts.size)
        base.recolour(recolorFrom, recolorTo, retextureFrom, retextureTo)
        // Ambient and contrast from opcodes 29 and 39 add to 64 and 768.
        val model = base.calculateLighting(64 + ambient, 768 + contrast, -50, -10, -50)
        // Turned after lighting by angle quarter turns, 0 to 3 times.
        for (i in 0 until (angle and 3)) {
            model.rotateClockwise()
        }
        cache?.put(key, model)
        return model
    }

    companion object {

        /** Decodes and caches; a missing file still gives a (default, 1x1) type. */
        @JvmStatic
        fun getLocType(id: Int): LocType {
            // Shared with the loc model cache holder; null there means no caching.
            val cache = LocationModelCache.locTypeCache
            val cached = cache?.get(id) as LocType?
            if (cached != null) {
                return cached
            }
            val type = LocType()
            type.id = id
            val data = PlayerDesignDefaults.js5Config?.getFile(6, id)
            if (data != null) {
                type.decode(Packet(data))
                // Only decoded types are cached, so a missing file is fetched again next call and
                // gives a new default.
                cache?.put(id, type)
            }
            return type
        }
    }
}
